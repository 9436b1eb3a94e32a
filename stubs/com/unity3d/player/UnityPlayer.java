/*
 * Plain stand-in for the Unity engine's UnityPlayer, which a game hands in at run time: only the
 * static field that the plug-in reads. It is compiled for the build and the tests and left out of
 * the packaged jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
