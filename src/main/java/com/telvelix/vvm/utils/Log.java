/*
 * Static forwarders to android.util.Log; the overloads without a tag log under TAG, and the others
 * pass their tag through unchanged.
 */
package com.telvelix.vvm.utils;

/**
 * The app's log wrapper over android.util.Log; the one-argument forms log under TAG.
 */
public class Log {
    /**
     * The shared tag for every overload that takes no tag, so the app's messages can be filtered
     * together.
     */
    public static final String TAG = "vvm";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable tr) {
        android.util.Log.w(TAG, msg, tr);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }

    /**
     * The throwable's stack trace is logged after the message.
     */
    public static void e(String msg, Throwable tr) {
        android.util.Log.e(TAG, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    /**
     * Logs a condition that should never happen, at Android's wtf level.
     */
    public static void wtf(String msg) {
        android.util.Log.wtf(TAG, msg);
    }
}
