package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer, which the game engine supplies at run time. Only
 * the one member the camera plug-in reads is here; it is compiled for the plug-in and left out of
 * the packaged library.
 */
public class UnityPlayer {
    /** The engine's current activity; the engine (or an example or test) sets it. */
    public static Activity currentActivity;
}
