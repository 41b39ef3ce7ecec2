/*
 * Each method forwards to the android.util.Log call of the same level, so filtering logcat on USDK
 * shows every message sent through this class.
 */
package com.game.usdk.xutils.tools.log;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public class LoggerU {

    private static final String TAG = "USDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
