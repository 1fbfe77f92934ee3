// Stand-in for Unity's UnityPlayer (the engine that loads these plug-ins is not rebuilt here): it
// holds the activity that Unity shows and records the messages that Unity's scripts would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as "gameObject.methodName(message)", in the order sent. */
    public static final List<String> sentMessages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + "(" + message + ")";
        Log.i("UnityPlayer", "UnitySendMessage " + line);
        sentMessages.add(line);
    }
}
