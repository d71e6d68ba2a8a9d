/*
 * Reports whether a package is installed by asking the PackageManager for its info.
 */
package com.lenovo.expressbrother.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用工具类
 */
public class AppUtil {

    /**
     * 判断手机上是否安装了包名为 packageName 的应用
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        // A null context, a null name or an empty name returns false without any lookup.
        if (context == null || packageName == null || packageName.length() == 0) return false;
        try {
            // Throws NameNotFoundException when the package is absent, and the catch turns that
            // into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 同 isAppInstalled
     */
    public static boolean isInstalled(Context context, String packageName) {
        return isAppInstalled(context, packageName);
    }
}
