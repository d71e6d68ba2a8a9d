package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.util.Log;

/**
 * The SDK's log. Messages may be null, which android.util.Log does not take, so they are written
 * through String.valueOf.
 */
public class DeviceLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
