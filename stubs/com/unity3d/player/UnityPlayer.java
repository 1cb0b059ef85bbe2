package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's player (not rebuilt): messages the Java side sends to Unity
 * objects are logged and kept, each as {object, method, message}.
 */
public class UnityPlayer {
    public static final List<String[]> sent = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String object, String method, String message) {
        // Only logged and kept; Unity calls the object's method.
        Log.i("Unity", object + "." + method + "(" + message + ")");
        sent.add(new String[] {object, method, message});
    }
}
