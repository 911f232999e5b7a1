// Stand-in for the Flurry analytics SDK (no served version has onStartSession(Context, String)): it
// only logs each session's start and end.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    public static void onStartSession(Context context, String apiKey) {
        Log.i("FlurryAgent", "session started: " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i("FlurryAgent", "session ended");
    }
}
