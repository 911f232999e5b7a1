/*
 * Runs the library's non-Unity calls end to end against two local servers. The ads server has 25
 * starting tokens and two more-apps entries, and the Twitter API server has two friends.
 * MobileConnect is connected directly, with a listener whose state count paces each step: one
 * state after connect, two after the more-apps load, three after the token refresh. The
 * direct-message dialog is then shown, two friends are picked from its menu and send is pressed.
 * Finally the listener's result and the messages the API took are printed.
 */
package com.telvetor.twitter;

import static com.jalvilin.goldenninja.Game.loopUntil;

import android.app.Activity;
import android.os.Bundle;

import com.fenvetec.unity.smaato.MastSmaatoExtentionUnityActivity;
import com.jalvilin.circles.MobileConnect;
import com.jalvilin.circles.moreapps.AppModel;
import com.jalvilin.goldenninja.Game;
import com.jalvilin.goldenninja.R;

import adsserver.AdsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import twitterapi.TwitterApiServer;

/**
 * The library calls no Unity script makes: MobileConnect's more-apps list and token refresh, and
 * the Twitter direct-message dialog shown from the game's activity. Run: mvn test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        AdsServer ads = new AdsServer(80);
        AdsServer.App app = ads.addApp("golden-ninja", "s3cret");
        app.startTokens = 25;
        app.addMoreApp("0.99", "Golden Ninja 2", "http://example.com/gn2", "http://example.com/gn2.png");
        app.addMoreApp("free", "Silver Samurai", "http://example.com/ss", "http://example.com/ss.png");
        TwitterApiServer twitterApi = new TwitterApiServer(18089, "goldenninja");
        twitterApi.friends.add("kunoichi");
        twitterApi.friends.add("shogun");
        // Both servers are configured before they start. Both stop in finally, so their ports are
        // freed even on a timeout.
        ads.start();
        twitterApi.start();
        try {
            Game.newProcess();
            Activity activity = Robolectric.buildActivity(MastSmaatoExtentionUnityActivity.class).setup().get();

            final List<MobileConnect.State> states = new ArrayList<MobileConnect.State>();
            // Unlike the Unity tests, init gets a real name, key and activity, and connect is
            // called explicitly.
            MobileConnect mc = MobileConnect.init("golden-ninja", "s3cret", activity);
            mc.addListener(new MobileConnect.Listener() {
                public void onStatusChange(MobileConnect.State state) {
                    states.add(state);
                    System.out.println("MobileConnect: " + state);
                }

                public void onBannerUpdate(String image) {
                }
            });
            mc.connect();
            // Each wait counts states instead of checking their values, so a failure state also
            // moves the example on.
            loopUntil(() -> states.size() == 1);
            mc.loadMoreApps();
            loopUntil(() -> states.size() == 2);
            for (AppModel more : mc.getMoreApps()) {
                System.out.println("  " + more.getTitle() + " " + more.getPrice() + " " + more.getUrl() + " " + more.getImage());
            }
            mc.updateTokensCountFromServer();
            loopUntil(() -> states.size() == 3);
            System.out.println("tokens: " + mc.getCurrentTokens());

            final List<String> result = new ArrayList<String>();
            final TwitterPostDirectDialog dialog = new TwitterPostDirectDialog(new Twitter.DialogListener() {
                public void onComplete(Bundle values) {
                    result.add("onComplete");
                }

                public void onTwitterError(TwitterError e) {
                    // On error, the USERS list from the error's values is recorded.
                    result.add("onTwitterError " + e.getValues().getStringArrayList("USERS"));
                }
            });
            dialog.show(activity.getFragmentManager(), "direct");
            // The menu exists only after the friends load has finished on the main loop. From this
            // point on, picks are possible.
            loopUntil(() -> dialog.addUserMenu != null);
            System.out.println("friends: " + twitterApi.friends);
            dialog.getPostText().setText("I just scored 9000 in Golden Ninja!");
            // Add-user shows the menu. The two clicks below go to its first and second item views,
            // which reach selectFriend with positions 0 and 1.
            dialog.getView().findViewById(R.id.add_user).performClick();
            dialog.addUserMenu.getActionItemView(0).performClick();
            dialog.addUserMenu.getActionItemView(1).performClick();
            // Send starts the post on its own thread and dismisses the dialog. The loop then waits
            // for the listener to report.
            dialog.getView().findViewById(R.id.send).performClick();
            loopUntil(() -> !result.isEmpty());
            System.out.println("listener: " + result.get(0));
            System.out.println("the API took: " + twitterApi.directMessages);
        } finally {
            ads.stop();
            twitterApi.stop();
        }
    }
}
