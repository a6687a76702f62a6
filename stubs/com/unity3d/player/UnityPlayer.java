// Stand-in for Unity's com.unity3d.player.UnityPlayer: UnitySendMessage only logs the message it would
// hand to the game's C# scripts.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + " " + method + " " + message);
    }
}
