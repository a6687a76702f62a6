// Stand-in for SafeDK's com.safedk.android.utils.Logger (an ad-SDK monitor, not in any registry): logs.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
