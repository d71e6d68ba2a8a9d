package cn.com.ralvivan.sdkdefault.helper;

import android.os.Build;

/**
 * Which kind of RFCOMM socket this phone opens to the Bluetooth reader.
 */
public class DeviceFeatures {

    /**
     * Before API 10 there is no public insecure socket by service record, so the hidden
     * createInsecureRfcommSocket is the way to reach the reader without pairing.
     */
    public static boolean prefersReflectedRfcommSocket() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    /**
     * From API 17 (the Bluedroid stack) the secure socket by service record is used; API 10 to 16
     * take the insecure one.
     */
    public static boolean prefersSecureRfcommSocket() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
