/*
 * Shows short or long toasts from text or a string resource. The last toast is kept in a static
 * field, so each new toast cancels the one still on screen. Every show overload cancels first and
 * only then checks the context, so a null context still clears the old toast.
 */
package com.lenovo.expressbrother.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * 提示工具类
 */
public final class ToastUtil {

    /**
     * Shared by all overloads and never reset to null, so after a cancel it can still point at a
     * dismissed toast.
     */
    private static Toast LAST_TOAST;

    public static void showToast(Context context, CharSequence content) {
        showToast(context, content, false);
    }

    public static void showToast(Context context, CharSequence content, boolean isLongToast) {
        if (LAST_TOAST != null) LAST_TOAST.cancel();
        if (context == null) return;
        LAST_TOAST = Toast.makeText(context, content, isLongToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        LAST_TOAST.show();
    }

    public static void showToast(Context context, final int resId) {
        showToast(context, resId, false);
    }

    public static void showToast(Context context, final int resId, boolean isLongToast) {
        if (LAST_TOAST != null) LAST_TOAST.cancel();
        if (context == null) return;
        LAST_TOAST = Toast.makeText(context, resId, isLongToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        LAST_TOAST.show();
    }

    /**
     * Passing an Activity picks this overload over the Context one, and it always uses the short
     * duration.
     */
    public static void showToast(Activity activity, final int resId) {
        if (LAST_TOAST != null) LAST_TOAST.cancel();
        if (activity == null) return;
        LAST_TOAST = Toast.makeText(activity, resId, Toast.LENGTH_SHORT);
        LAST_TOAST.show();
    }

    public static void showToast(Activity activity, final String text) {
        if (LAST_TOAST != null) LAST_TOAST.cancel();
        if (activity == null) return;
        LAST_TOAST = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
        LAST_TOAST.show();
    }

    public static void canleToast() {
        if (LAST_TOAST != null)
            LAST_TOAST.cancel();
    }
}
