// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. It only logs what Unity
// would receive, under the tag "UnityPlayer", as "<gameObject>.<method>: <message>".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
