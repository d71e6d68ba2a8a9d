/*
 * Converts a dp value to pixels using the screen density.
 */
package com.lenovo.expressbrother.util;

import android.content.Context;

/**
 * 基础工具类
 */
public class BasicsUtil {

    /**
     * dp 转 px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }
}
