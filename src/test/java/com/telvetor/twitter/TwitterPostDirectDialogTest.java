/*
 * Drives the direct-message dialog under Robolectric against a TwitterApiServer on local port
 * 18089 that signs in as "goldenninja". One server serves every test. Before each test the process
 * and the server's friends and taken messages are reset, and the dialog is shown on a newly built
 * activity with a listener that stores either the completion bundle or the error. Tests toggle
 * friends in the add-user menu, press send and compare what the server took.
 */
package com.telvetor.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.fenvetec.unity.smaato.MastSmaatoExtentionUnityActivity;
import com.jalvilin.goldenninja.Game;
import com.jalvilin.goldenninja.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import twitterapi.TwitterApiServer;

/** The direct-message dialog shown from the game's activity, against the Twitter API replacement. */
@RunWith(RobolectricTestRunner.class)
public class TwitterPostDirectDialogTest {
    static TwitterApiServer server;
    TwitterPostDirectDialog dialog;
    /**
     * JUnit makes a new instance for each test, so both start null; send() waits until the
     * listener sets one of them.
     */
    volatile Bundle completed;
    volatile TwitterError error;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TwitterApiServer(18089, "goldenninja");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void showDialog() throws Exception {
        Game.newProcess();
        server.friends.clear();
        // The tests expect menu position 0 to be kunoichi and position 1 to be shogun, the order
        // given here.
        server.friends.addAll(Arrays.asList("kunoichi", "shogun"));
        server.directMessages.clear();
        MastSmaatoExtentionUnityActivity activity =
                Robolectric.buildActivity(MastSmaatoExtentionUnityActivity.class).setup().get();
        dialog = new TwitterPostDirectDialog(new Twitter.DialogListener() {
            public void onComplete(Bundle values) {
                completed = values;
            }

            public void onTwitterError(TwitterError e) {
                error = e;
            }
        });
        dialog.show(activity.getFragmentManager(), "direct");
        // pick() dereferences addUserMenu, which is not yet set when show() returns.
        Game.loopUntil(() -> dialog.addUserMenu != null);
        dialog.getPostText().setText("Beat my score!");
    }

    /**
     * Each call toggles one friend, so picking the same position twice leaves nobody picked.
     */
    private void pick(int pos) {
        dialog.getView().findViewById(R.id.add_user).performClick();
        dialog.addUserMenu.getActionItemView(pos).performClick();
    }

    private void send() throws Exception {
        dialog.getView().findViewById(R.id.send).performClick();
        Game.loopUntil(() -> completed != null || error != null);
    }

    @Test
    public void sendsTheMessageToEachPickedFriend() throws Exception {
        pick(0);
        pick(1);
        TextView title = (TextView) dialog.addUserMenu.getActionItemView(1).findViewById(R.id.tv_title);
        // A picked item's title takes this colour, and an unpicked one takes rgb(31, 31, 31).
        assertEquals(Color.rgb(143, 170, 251), title.getCurrentTextColor());
        send();
        assertNotNull(completed);
        assertEquals(Arrays.asList("kunoichi: Beat my score!", "shogun: Beat my score!"), server.directMessages);
    }

    @Test
    public void aRefusedFriendIsReportedAndTheOthersStillGetIt() throws Exception {
        pick(0);
        pick(1);
        // She is removed after being picked, so the dialog still sends to her and the server
        // refuses that message with error 150.
        server.friends.remove("kunoichi");
        send();
        // One refused recipient gives onTwitterError instead of onComplete, with the refused names
        // under "USERS".
        assertNull(completed);
        assertEquals(Arrays.asList("kunoichi"), error.getValues().getStringArrayList("USERS"));
        assertEquals(Arrays.asList("shogun: Beat my score!"), server.directMessages);
    }

    @Test
    public void nothingIsSentWithNoFriendPicked() throws Exception {
        pick(0);
        pick(0);
        assertEquals(Color.rgb(31, 31, 31), ((TextView) dialog.addUserMenu.getActionItemView(0)
                .findViewById(R.id.tv_title)).getCurrentTextColor());
        // Clicked directly rather than through send(), because no listener call is expected to end
        // a wait.
        dialog.getView().findViewById(R.id.send).performClick();
        assertEquals("Friends Loaded but no one selected", ShadowToast.getTextOfLatestToast());
        // A fixed pause so that any request that did go out reaches the server before the check.
        Thread.sleep(200);
        assertTrue(server.directMessages.isEmpty());
    }
}
