/*
 * Builds the parts of a signed request: a request id, a map of common parameters and an uppercase
 * MD5 signature over the sorted non-empty parameters. getSortedMaps returns a TreeMap seeded with
 * the request id, app id and user id, which callers can extend before passing it to getSign. The
 * class also masks the middle of a string for display and reads string values from the
 * application's manifest meta-data.
 */
package com.lenovo.expressbrother.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.expressbrother.ProjectApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ToolUtil {
    private static final String TAG = "PushDemoActivity";

    public static String getRequestId() {
        //生成requestid   时间+随机数6位
        String str = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(System.currentTimeMillis());
        // Math.random gives [0,1), so this value lies in [100000, 1000000) and the cast keeps six
        // digits, giving a 20-character id with the timestamp.
        double random = (Math.random() * 9 + 1) * 100000;
        int num = (int) random;
        return str + num;
    }

    public static String getSign(SortedMap<String, String> params) {
        //签名：非空参数按键排序拼成 key=value&，末尾加上 key=签名密钥，再做MD5并转大写
        StringBuilder sb = new StringBuilder();
        // Pairs follow the map's key order; with a TreeMap that is natural string order, e.g.
        // appid=a&requestId=r&key=... Null or empty values are dropped.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue())) {
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
        }
        sb.append("key=YOUR_SIGN_KEY");
        return MD5(sb.toString()).toUpperCase();
    }

    private static String MD5(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(str.getBytes());
            StringBuilder result = new StringBuilder();

            for (int i = 0; i < bytes.length; ++i) {
                byte b = bytes[i];
                // Masking with 255 maps a negative byte into 0 to 255; a value below 16, such as
                // 0x0a, gives one digit and is padded to 0a, so the result has 32 hex characters.
                String temp = Integer.toHexString(b & 255);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }

                result.append(temp);
            }

            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    //获取一个存有公共参数的SortedMap
    public static SortedMap<String, String> getSortedMaps() {
        // Sorted keys give getSign a stable parameter order.
        SortedMap<String, String> map = new TreeMap<>();
        map.put("requestId", getRequestId());
        map.put("appid", "YOUR_APP_ID");
        map.put("userid", ProjectApplication.context().getUserInfoCache().getID());
        return map;
    }

    /**
     * 返回脱密后的字符串
     * @param args  脱密位个数
     * @param name  原字符串
     */
    public static String toConceal(int args, String name) {
        if (null == name || "".equals(name)) {
            return name;
        }

        int index = name.length() / 2 - 1;
        int res = name.length() % 2;
        StringBuilder result = new StringBuilder();

        // A single character becomes * and two characters become the first character plus *.
        if (name.length() <= 2) {
            if (res == 1) {
                return "*";
            } else {
                result.append(name.charAt(0));
                result.append("*");
            }

        } else if (index <= 0) {
            result.append(name.substring(0, 1)).append("*")
                    .append(name.substring(name.length() - 1, name.length()));

        } else if (index >= (args / 2) && args + 1 != name.length()) {
            index = (name.length() - args) / 2;
            result.append(name.substring(0, index));

            for (int i = 0; i < args; i++) {
                result.append("*");
            }

            // This is zero only when length minus args is even; otherwise the tail takes one extra
            // character, so the output keeps the input length.
            if (name.length() - index - result.toString().length() == 0) {
                result.append(name.substring(name.length() - index, name.length()));
            } else {
                result.append(name.substring(name.length() - (index + 1), name.length()));
            }

        } else {
            int length = name.length() - 2;

            result.append(name.substring(0, 1));

            for (int i = 0; i < length; i++) {
                result.append("*");
            }

            result.append(name.substring(name.length() - 1, name.length()));
        }

        return result.toString();
    }

    /**
     *  获取 AndroidManifest.xml meta－data里信息
     */
    public static String getMetaValue(Context context, String metaKey) {
        if (context == null || metaKey == null) {
            return null;
        }
        String resultData = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                if (applicationInfo.metaData != null) {
                    // Bundle.getString returns null for an absent or non-string key, so null also
                    // means no value was found.
                    resultData = applicationInfo.metaData.getString(metaKey);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "error " + e.getMessage());

        }

        return resultData;
    }
}
