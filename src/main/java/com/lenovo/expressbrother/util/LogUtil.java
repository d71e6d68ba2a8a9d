/*
 * Writes debug messages under one fixed tag.
 */
package com.lenovo.expressbrother.util;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtil {
    private static final String TAG = "ExpressBrother";

    public static void getLog(String msg) {
        // A null message is logged as the text "null".
        Log.d(TAG, msg == null ? "null" : msg);
    }
}
