/*
 * Walks through a whole session as a runnable example rather than a check. It starts the ads
 * server, builds the activity, then calls the init, coin, banner and Smaato entry points in turn.
 * After each step it waits on the main loop for that step's message and prints what Unity
 * received. It ends with a second simulated process, whose zero Smaato ids must fail. The server
 * stops in finally, so port 80 is freed even when a wait times out.
 */
package com.fenvetec.unity;

import static com.jalvilin.goldenninja.Game.loopUntil;
import static com.jalvilin.goldenninja.Game.waitFor;

import android.view.View;

import com.fenvetec.unity.smaato.MastSmaatoExtentionUnityActivity;
import com.jalvilin.goldenninja.Game;
import com.unity3d.player.UnityPlayer;

import adsserver.AdsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the game's Unity side: launches the launcher activity, calls its static entry points the
 * way a game script does, and prints what Unity received. Run: mvn test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    private static void print(String call) {
        // Clearing after printing means each printed list holds only one step's messages. It also
        // means the next waitFor sees only new messages.
        System.out.println(call + " -> Unity got " + UnityPlayer.messages);
        UnityPlayer.messages.clear();
    }

    @Test
    public void play() throws Exception {
        AdsServer server = new AdsServer(80);
        AdsServer.App app = server.addApp("golden-ninja", "s3cret");
        app.startTokens = 100;
        app.closeButton = "05_yellow";
        // The app is registered and configured before start.
        server.start();
        try {
            Game.newProcess();
            MastACExtentionUnityActivity game =
                    Robolectric.buildActivity(MastSmaatoExtentionUnityActivity.class).setup().get();

            MastSmaatoExtentionUnityActivity.init("golden-ninja", "s3cret");
            waitFor("ACEventHandler.AM_GET_TOKENS_SUCCESS");
            print("init(golden-ninja, s3cret)");
            System.out.println("getCoinsNum() = " + MastSmaatoExtentionUnityActivity.getCoinsNum());

            MastSmaatoExtentionUnityActivity.addCoins(10);
            MastSmaatoExtentionUnityActivity.minusCoins(3);
            waitFor("ACEventHandler.AM_MINUS_TOKENS_SUCCESS");
            print("addCoins(10); minusCoins(3)");
            System.out.println("getCoinsNum() = " + MastSmaatoExtentionUnityActivity.getCoinsNum());
            // 1000 exceeds the 107 reached above (100 + 10 - 3), so this spend fails.
            MastSmaatoExtentionUnityActivity.minusCoins(1000);
            waitFor("ACEventHandler.AM_MINUS_TOKENS_FAILED");
            print("minusCoins(1000)");

            MastSmaatoExtentionUnityActivity.loadBanner();
            waitFor("ACEventHandler.AM_BANNER_LOAD_SUCCESS");
            print("loadBanner()");
            MastSmaatoExtentionUnityActivity.appearBanner();
            loopUntil(() -> game.mBanner != null);
            System.out.println("appearBanner() -> banner shown: " + (game.mBanner != null));
            MastACExtentionUnityActivity.hideBanner();
            loopUntil(() -> game.mBanner == null);
            System.out.println("hideBanner() -> banner shown: " + (game.mBanner != null));

            MastSmaatoExtentionUnityActivity.initSmaato(1100000, 130000);
            waitFor("SmaatoEventHandler.smaatoRecieveAdSuccess");
            print("initSmaato(1100000, 130000)");
            MastSmaatoExtentionUnityActivity.showBanner(0, 40);
            // adFrame is private, so it is read by reflection. Its visibility changes on the main
            // loop, hence the loops below.
            View frame = ReflectionHelpers.getField(game, "adFrame");
            loopUntil(() -> frame.getVisibility() == View.VISIBLE);
            System.out.println("showBanner(0, 40) -> Smaato frame visible");
            MastSmaatoExtentionUnityActivity.hideBanner();
            loopUntil(() -> frame.getVisibility() == View.GONE);
            System.out.println("hideBanner() -> Smaato frame hidden");

            // A new process and a new activity, so Smaato starts again from scratch, this time
            // with zero ids.
            Game.newProcess();
            Robolectric.buildActivity(MastSmaatoExtentionUnityActivity.class).setup();
            MastSmaatoExtentionUnityActivity.initSmaato(0, 0);
            waitFor("SmaatoEventHandler.smaatoRecieveAdFailed");
            print("next run: initSmaato(0, 0)");
        } finally {
            server.stop();
        }
    }
}
