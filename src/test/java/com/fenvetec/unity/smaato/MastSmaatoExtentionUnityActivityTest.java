/*
 * Builds a fresh launcher activity for each test under Robolectric and drives the Smaato banner
 * through the static entry points. Private frame and banner fields are read by reflection. The
 * tests check four things. The first ad loads into a hidden frame. showBanner places the frame at
 * the given margins and keeps it visible across a reload. Pause and resume switch auto reload off
 * and on. The Flurry session starts once per process and ends once per destroyed activity.
 */
package com.fenvetec.unity.smaato;

import static com.jalvilin.goldenninja.Game.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.jalvilin.goldenninja.Game;
import com.smaato.soma.BannerView;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The Smaato banner and the Flurry session, as the game's Unity scripts drive the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MastSmaatoExtentionUnityActivityTest {
    ActivityController<MastSmaatoExtentionUnityActivity> controller;

    @Before
    public void launch() {
        Game.newProcess();
        controller = Robolectric.buildActivity(MastSmaatoExtentionUnityActivity.class).setup();
    }

    /**
     * Generic so that the caller's declared type decides the cast. A wrong type fails with
     * ClassCastException at the assignment.
     */
    private <T> T field(String name) {
        return ReflectionHelpers.getField(controller.get(), name);
    }

    @Test
    public void showsMovesAndHidesTheBanner() throws Exception {
        MastSmaatoExtentionUnityActivity.initSmaato(1100000, 130000);
        waitFor("SmaatoEventHandler.smaatoRecieveAdSuccess");
        FrameLayout frame = field("adFrame");
        BannerView banner = field("mBanner");
        // Loading alone leaves the frame hidden until showBanner is called.
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals("Ad", banner.getText().toString());

        MastSmaatoExtentionUnityActivity.showBanner(10, 20);
        Game.loopUntil(() -> frame.getVisibility() == View.VISIBLE);
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) frame.getLayoutParams();
        assertEquals(10, at.leftMargin);
        assertEquals(20, at.topMargin);
        banner.asyncLoadNewBanner(); // as the SDK's auto-reload does
        // Two Unity messages in all means the reload has reported back. The frame must stay
        // visible through it.
        Game.loopUntil(() -> UnityPlayer.messages.size() == 2);
        assertEquals(View.VISIBLE, frame.getVisibility());

        MastSmaatoExtentionUnityActivity.hideBanner();
        Game.loopUntil(() -> frame.getVisibility() == View.GONE);

        controller.pause();
        assertFalse(banner.isAutoReloadEnabled());
        controller.resume();
        assertTrue(banner.isAutoReloadEnabled());
    }

    @Test
    public void adSpaceWithoutIdsFails() throws Exception {
        MastSmaatoExtentionUnityActivity.initSmaato(0, 0);
        waitFor("SmaatoEventHandler.smaatoRecieveAdFailed");
        assertFalse(UnityPlayer.messages.contains("SmaatoEventHandler.smaatoRecieveAdSuccess()"));
    }

    @Test
    public void flurrySessionStartsOnceAndEndsOnDestroy() {
        // Two activities in one process must log one session start and two session ends.
        Robolectric.buildActivity(MastSmaatoExtentionUnityActivity.class).setup().destroy();
        controller.destroy();
        assertEquals(1, ShadowLog.getLogsForTag("FlurryAgent").stream()
                .filter(log -> log.msg.startsWith("session started")).count());
        assertEquals(2, ShadowLog.getLogsForTag("FlurryAgent").stream()
                .filter(log -> log.msg.equals("session ended")).count());
    }
}
