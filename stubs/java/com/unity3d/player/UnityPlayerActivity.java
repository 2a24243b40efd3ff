/*
 * Stand-in for the Unity engine's UnityPlayerActivity: a plain activity with no engine view.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * The empty body overrides no lifecycle callbacks, unlike Unity's class, which creates a player
 * and forwards lifecycle events to it.
 */
public class UnityPlayerActivity extends Activity {
}
