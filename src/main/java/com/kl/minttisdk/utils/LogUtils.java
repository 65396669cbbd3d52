package com.kl.minttisdk.utils;

import android.util.Log;

/**
 * Debug logging to android.util.Log.
 */
public class LogUtils {
    /**
     * Tag and message are passed unchanged to Log.d.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
