/*
 * Stand-in for the Unity engine's UnityPlayer (the host engine is not part of this project).
 * It only logs each message the app sends to the game, under the tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    /**
     * Unity would call the named method on that GameObject with the message; this stub delivers
     * nothing to any game and only writes the log line.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
