// Stands in for Unity's UnityPlayer: messages meant for the game's scripts are logged.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
    public static void UnitySendMessage(String objectName, String methodName, String message)
    {
        Log.i("UnityPlayer", objectName + "." + methodName + "(" + message + ")");
    }
}
