/*
 * Stand-in for the Unity engine's UnityPlayerActivity: the Activity that the
 * game's activity extends. The engine itself is not rebuilt; this is a plain
 * Activity so that the project's code runs under Robolectric.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Creates no engine player view.
 */
public class UnityPlayerActivity extends Activity {
}
