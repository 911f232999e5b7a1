/*
 * Test helpers shared by the Robolectric tests and examples. newProcess resets the static fields
 * of MobileConnect and the launcher activities, and clears UnityPlayer's message log. loopUntil
 * and waitFor pump the main looper until a condition holds. Tests call newProcess before building
 * an activity, so nothing from an earlier test leaks in.
 */
package com.jalvilin.goldenninja;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvetec.unity.MastACExtentionUnityActivity;
import com.fenvetec.unity.smaato.MastSmaatoExtentionUnityActivity;
import com.jalvilin.circles.MobileConnect;
import com.unity3d.player.UnityPlayer;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** The game's side of the tests: a fresh process's static state, and the main loop. */
public final class Game {

    /** Static state outlives a test in Robolectric's sandbox: put back what a new process has. */
    public static void newProcess() {
        // Private fields are set by reflection by name, so renaming one breaks this reset only at
        // run time.
        ReflectionHelpers.setStaticField(MobileConnect.class, "instance", null);
        ReflectionHelpers.setStaticField(MastACExtentionUnityActivity.class, "AppId", "");
        ReflectionHelpers.setStaticField(MastACExtentionUnityActivity.class, "SecretKey", "");
        MastACExtentionUnityActivity.initFinished = false;
        MastACExtentionUnityActivity.showBannerCounter = 0;
        MastACExtentionUnityActivity.adDisabled = false;
        MastSmaatoExtentionUnityActivity.flurryInited = false;
        UnityPlayer.messages.clear();
    }

    /** Runs the main loop until the condition holds; fails after ten seconds. */
    public static void loopUntil(Callable<Boolean> condition) throws Exception {
        // Polls against the wall clock. Each turn runs all due main-loop work, then sleeps 10 ms
        // so background threads can post their results.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                // The failure message includes Unity's messages, so a timeout shows how far the
                // flow got.
                throw new AssertionError("timed out waiting; Unity got " + UnityPlayer.messages);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main loop until Unity got the message, given as "GameObject.Method". */
    public static void waitFor(final String message) throws Exception {
        // Messages are stored with a trailing "()", so waitFor("ACEventHandler.AM_BANNER_CLOSE")
        // matches "ACEventHandler.AM_BANNER_CLOSE()".
        loopUntil(() -> UnityPlayer.messages.contains(message + "()"));
    }
}
