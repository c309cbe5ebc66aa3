/*
 * Stand-in for Unity's player class, which is not rebuilt here: it only holds the game's Activity,
 * which EPSFont reads by reflection. It is a test source, so it never ships in the plug-in.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
