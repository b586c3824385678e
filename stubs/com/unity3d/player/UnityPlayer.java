// Stand-in for the Unity engine, which loads this plug-in: it holds the game's activity and logs each
// message that the plug-in sends to the game (tag "Unity"), where the example and the tests read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        // Only logs the message, whereas real Unity calls the named method on the named GameObject
        // with it.
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
    }
}
