// Stand-in for the Unity engine's UnityPlayer: UnitySendMessage logs each message and keeps it, as
// "GameObject.Method(arg)", so that whoever plays the game's side can read what Unity received.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        String message = gameObject + "." + method + "(" + arg + ")";
        Log.i("Unity", message);
        messages.add(message);
    }
}
