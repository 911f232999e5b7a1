/*
 * Runs the launcher activity under Robolectric against a local ads server on port 80, started once
 * for the whole class. It checks what the game sees: Unity messages, coin counts, banner views and
 * the request paths the server logged. Each test starts from a reset process state, a freshly
 * registered app with 100 starting tokens, an emptied request log and a new activity. Most tests
 * connect first, then drive the static entry points and run the main loop until the message that
 * ends each step arrives.
 */
package com.fenvetec.unity;

import static com.jalvilin.goldenninja.Game.loopUntil;
import static com.jalvilin.goldenninja.Game.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.ImageView;

import com.fenvetec.unity.smaato.MastSmaatoExtentionUnityActivity;
import com.jalvilin.circles.MobileConnect;
import com.jalvilin.circles.moreapps.AppModel;
import com.jalvilin.goldenninja.Game;
import com.jalvilin.goldenninja.R;
import com.unity3d.player.UnityPlayer;

import adsserver.AdsServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What MobileConnect does, called the way the game's Unity scripts call the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MastACExtentionUnityActivityTest {
    /**
     * Shared by all tests. Each test registers the app again and clears the request log, so
     * indexes into requests start at 0.
     */
    static AdsServer server;
    AdsServer.App app;
    MastACExtentionUnityActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AdsServer(80);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void launch() {
        // Reset comes first, so no MobileConnect instance or flag from an earlier test reaches the
        // activity built below.
        Game.newProcess();
        app = server.addApp("golden-ninja", "s3cret");
        app.startTokens = 100;
        // Cleared here, so requests.get(0) in a test is the first request made after this point.
        server.requests.clear();
        activity = Robolectric.buildActivity(MastSmaatoExtentionUnityActivity.class).setup().get();
    }

    private void connect() throws Exception {
        MastSmaatoExtentionUnityActivity.init("golden-ninja", "s3cret");
        // Waiting for the token-success message makes every later call start from a connected
        // state with the server balance loaded.
        waitFor("ACEventHandler.AM_GET_TOKENS_SUCCESS");
    }

    @Test
    public void connectsThenRefreshesTokens() throws Exception {
        activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N; // a build for Android 7 on
        // Puts a fixed system Android id in place before connecting, so DeviceInfo takes it
        // instead of a stored random one.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        connect();
        assertEquals("/statistic-mobile/start.json", server.requests.get(0));
        // Right after connecting, the balance equals the app's starting tokens.
        assertEquals(100, MastSmaatoExtentionUnityActivity.getCoinsNum());

        // Changes the balance of the single account the server holds, whatever its key. The
        // refresh below must therefore fetch 42 rather than keep 100.
        app.balances.put(app.balances.keySet().iterator().next(), 42);
        // Cleared so that waitFor sees the refresh's success, not the one left over from
        // connecting.
        UnityPlayer.messages.clear();
        MobileConnect.init(null, null, null).updateTokensCountFromServer();
        waitFor("ACEventHandler.AM_GET_TOKENS_SUCCESS");
        assertEquals("/statistic-mobile/connect.json", server.requests.get(1));
        assertEquals(42, MastSmaatoExtentionUnityActivity.getCoinsNum());
    }

    @Test
    public void wrongKeyOrUnknownAppFailsOnce() throws Exception {
        // A wrong key, and then an unknown app name after a reset, must each end in a
        // connection-failed message.
        MastSmaatoExtentionUnityActivity.init("golden-ninja", "guessed");
        waitFor("ACEventHandler.AM_CONNECTION_FAILED");

        // newProcess also clears Unity's messages, so the list checked below holds only the second
        // attempt's messages.
        Game.newProcess();
        MastSmaatoExtentionUnityActivity.init("no-such-game", "s3cret");
        waitFor("ACEventHandler.AM_CONNECTION_FAILED");
        // Sleeps and idles the main loop once more, so any late or repeated message would arrive
        // before the exact-list check.
        Thread.sleep(200);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(Arrays.asList("ACEventHandler.AM_CONNECTION_FAILED()"), UnityPlayer.messages);
        assertFalse(MobileConnect.init(null, null, null).tokensEnabled());
    }

    @Test
    public void addsAndSpendsTokensInOneFrame() throws Exception {
        connect();
        // Both calls are made without waiting in between, and both must succeed: 100 + 10 - 3 =
        // 107.
        MastSmaatoExtentionUnityActivity.addCoins(10);
        MastSmaatoExtentionUnityActivity.minusCoins(3);
        waitFor("ACEventHandler.AM_MINUS_TOKENS_SUCCESS");
        // Only the minus message was waited for. The plus message must already be present by then.
        assertTrue(UnityPlayer.messages.contains("ACEventHandler.AM_PLUS_TOKENS_SUCCESS()"));
        assertEquals(107, MastSmaatoExtentionUnityActivity.getCoinsNum());

        // 500 is more than the 107 held, so the spend fails. Neither the local count nor the
        // server's stored balance moves.
        MastSmaatoExtentionUnityActivity.minusCoins(500);
        waitFor("ACEventHandler.AM_MINUS_TOKENS_FAILED");
        assertEquals(107, MastSmaatoExtentionUnityActivity.getCoinsNum());
        assertEquals(Integer.valueOf(107), app.balances.values().iterator().next());
    }

    @Test
    public void disabledTokensCannotBeAdded() throws Exception {
        // With tokens turned off for this app, adding fails and the count stays at the starting
        // 100.
        app.enableTokens = "disbale";
        connect();
        MastSmaatoExtentionUnityActivity.addCoins(10);
        waitFor("ACEventHandler.AM_PLUS_TOKENS_FAILED");
        assertEquals(100, MastSmaatoExtentionUnityActivity.getCoinsNum());
    }

    @Test
    public void loadsShowsClicksAndClosesTheBanner() throws Exception {
        // Sets the close-button style and the click target that the banner must carry. Below, the
        // close button's background is expected to come from the blue drawable.
        app.closeButton = "03_blue";
        app.advertisedPage = "http://example.com/golden-ninja-2";
        connect();
        MastSmaatoExtentionUnityActivity.loadBanner();
        waitFor("ACEventHandler.AM_BANNER_LOAD_SUCCESS");
        // One successful load counts once. newProcess resets the counter to 0.
        assertEquals(1, MastACExtentionUnityActivity.showBannerCounter);
        // The loaded banner image is expected as a local file at the path getBannerUrl returns.
        assertTrue(new File(MobileConnect.init(null, null, null).getBannerUrl()).exists());

        MastSmaatoExtentionUnityActivity.appearBanner();
        // The banner view appears asynchronously, so the main loop runs until the view exists.
        loopUntil(() -> activity.mBanner != null);
        ImageView image = (ImageView) activity.mBanner.findViewById(R.id.imageView1);
        assertNotNull(image.getDrawable());
        assertEquals(R.drawable.blue_am,
                shadowOf(activity.mBanner.findViewById(R.id.button1).getBackground()).getCreatedFromResId());

        // Clicking the image must start a view intent for the app's advertised page.
        image.performClick();
        loopUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/golden-ninja-2", browser.getDataString());

        // The close button takes effect synchronously. No loop runs before checking mBanner, the
        // frame's children and the close message.
        activity.mBanner.findViewById(R.id.button1).performClick();
        assertNull(activity.mBanner);
        assertEquals(0, activity.bannerFrame.getChildCount());
        assertTrue(UnityPlayer.messages.contains("ACEventHandler.AM_BANNER_CLOSE()"));
    }

    @Test
    public void hideBannerRemovesIt() throws Exception {
        connect();
        MastSmaatoExtentionUnityActivity.loadBanner();
        waitFor("ACEventHandler.AM_BANNER_LOAD_SUCCESS");
        MastSmaatoExtentionUnityActivity.appearBanner();
        loopUntil(() -> activity.mBanner != null);

        MastACExtentionUnityActivity.hideBanner();
        loopUntil(() -> activity.mBanner == null);
        assertEquals(0, activity.bannerFrame.getChildCount());
    }

    @Test
    public void disabledBannerNeitherLoadsNorAppears() throws Exception {
        connect();
        MastSmaatoExtentionUnityActivity.loadBanner();
        waitFor("ACEventHandler.AM_BANNER_LOAD_SUCCESS");
        // After disabling, neither appearBanner nor a second loadBanner may take effect.
        MastACExtentionUnityActivity.disableBanner();
        MastSmaatoExtentionUnityActivity.appearBanner();
        MastSmaatoExtentionUnityActivity.loadBanner();
        UnityPlayer.messages.clear();
        MobileConnect.init(null, null, null).updateTokensCountFromServer(); // queued behind a load, if any
        // Waiting for the refresh gives any queued second load time to reach the server before the
        // count. Exactly one big-banner request and no banner view must result.
        waitFor("ACEventHandler.AM_GET_TOKENS_SUCCESS");
        assertNull(activity.mBanner);
        assertEquals(1, server.requests.stream().filter(path -> path.endsWith("/big-banner.json")).count());
    }

    @Test
    public void bannerWithoutAFullScreenImageFailsToLoad() throws Exception {
        // Three loads must fail in turn. The first has a banner type other than full screen. The
        // second is a full-screen banner whose images lack the 800x480 key. The third has an
        // 800x480 image on a host that cannot be reached.
        app.bannerType = "top_banner";
        connect();
        MastSmaatoExtentionUnityActivity.loadBanner();
        waitFor("ACEventHandler.AM_BANNER_LOAD_FAILED");

        app.bannerType = "full_screen_banner";
        app.bannerImages = new JSONObject().put("banner320x50", "http://ads-server.example/images/320x50.png");
        UnityPlayer.messages.clear();
        MastSmaatoExtentionUnityActivity.loadBanner();
        waitFor("ACEventHandler.AM_BANNER_LOAD_FAILED");

        app.bannerImages = new JSONObject().put("banner800x480", "http://no-such-host.example/800x480.png");
        UnityPlayer.messages.clear();
        MastSmaatoExtentionUnityActivity.loadBanner();
        waitFor("ACEventHandler.AM_BANNER_LOAD_FAILED");
        // After the clear, only the last attempt's messages remain, and that attempt must produce
        // exactly one failure.
        assertEquals(Arrays.asList("ACEventHandler.AM_BANNER_LOAD_FAILED()"), UnityPlayer.messages);
    }

    @Test
    public void undecodableBannerImageClosesTheBanner() throws Exception {
        connect();
        MastSmaatoExtentionUnityActivity.loadBanner();
        waitFor("ACEventHandler.AM_BANNER_LOAD_SUCCESS");
        // Deleting the stored image and turning off Robolectric's acceptance of invalid image data
        // makes decoding fail when the banner appears. That must close the banner instead of
        // showing it.
        new File(MobileConnect.init(null, null, null).getBannerUrl()).delete();
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        MastSmaatoExtentionUnityActivity.appearBanner();
        waitFor("ACEventHandler.AM_BANNER_CLOSE");
        assertNull(activity.mBanner);
    }

    @Test
    public void listsMoreAppsEachWithItsIcon() throws Exception {
        // Two entries in server order. The list read back must keep that order, with Silver
        // Samurai at index 1.
        app.addMoreApp("0.99", "Golden Ninja 2", "http://example.com/gn2", "http://example.com/gn2.png");
        app.addMoreApp("free", "Silver Samurai", "http://example.com/ss", "http://example.com/ss.png");
        connect();
        MobileConnect mc = MobileConnect.init(null, null, null);
        final List<MobileConnect.State> states = new ArrayList<MobileConnect.State>();
        // The listener is added after connect, so the first state it records is the more-apps
        // result.
        mc.addListener(new MobileConnect.Listener() {
            public void onStatusChange(MobileConnect.State state) {
                states.add(state);
            }

            public void onBannerUpdate(String image) {
            }
        });
        mc.loadMoreApps();
        loopUntil(() -> !states.isEmpty());
        assertEquals(MobileConnect.State.AM_APPS_LOAD_SUCCESS, states.get(0));
        List<AppModel> apps = mc.getMoreApps();
        assertEquals(2, apps.size());
        assertEquals("Silver Samurai", apps.get(1).getTitle());
        assertEquals("free", apps.get(1).getPrice());
        assertEquals("http://example.com/ss", apps.get(1).getUrl());
        assertEquals("http://example.com/gn2.png", apps.get(0).getImage());
        assertEquals("http://example.com/ss.png", apps.get(1).getImage());
    }
}
