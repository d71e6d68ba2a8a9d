/*
 * Bridges the native otgnetcomm library and a USB card channel. setotgnetcomm stores the channel,
 * the reader thread and the handler in static fields. The static *_otg hooks transmit command
 * bytes, fetch or read files, and pass results and error codes to the reader thread. No
 * constructor takes these objects, so setotgnetcomm must be called before any hook needs the
 * channel, and each call replaces them for all hooks.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.mediator.impl.CardReaderThread;
import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;
import cn.com.ralvivan.sdkdefault.mediator.impl.UsbCardChannel;

public class otgnetcomm {
    private static UsbCardChannel otgCard = null;
    private static CardReaderThread motgCardReader = null;
    private static Handler deviceHandler = null;

    static {
        System.loadLibrary("otgnetcomm");
    }

    public native boolean Connect(String host, int port, String tmnno, String startrunno, String runno, byte[] section, boolean havesam);

    public native void Close();

    public native void ReleaseJNIEnv();

    public void setotgnetcomm(UsbCardChannel newUsbCard, CardReaderThread mCardReader, Handler newDeviceHandler) {
        motgCardReader = mCardReader;
        otgCard = newUsbCard;
        deviceHandler = newDeviceHandler;
    }

    public native void setJNIEnv();

    public static byte[] OnReceiveCallBack_otg(byte[] cmd, int Param1) {
        DeviceLog.d("SENTER.DEVICE_LOG", "get ndk datas:" + ByteUtils.toHexString(cmd));
        byte[] resp = null;
        // Without a channel, resp stays null, so the hook returns the 0xFF marker rather than
        // throwing.
        if (otgCard != null) {
            resp = otgCard.transmit(cmd);
        }
        if (resp == null) {
            DeviceLog.d("SENTER.DEVICE_LOG", "ffffff");
            return new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        }
        DeviceLog.d("SENTER.DEVICE_LOG", "return datas:" + ByteUtils.toHexString(resp));
        return resp;
    }

    public static void OnReceiveResult_otg(byte[] result, int Param1, byte[] pdn) {
        DeviceLog.d("SENTER.DEVICE_LOG", "get so datas:" + ByteUtils.toHexString(result));
        DeviceLog.d("SENTER.DEVICE_LOG", "dn:" + ByteUtils.toHexString(pdn));
        // The result bytes, Param1 and pdn go to onCardData unchanged.
        motgCardReader.onCardData(result, Param1, pdn);
    }

    public static void OnReceiveError_otg(int ErrorCode) {
        DeviceLog.d("SENTER.DEVICE_LOG", String.format("OnReceiveError = %d", ErrorCode));
        // Error codes are forwarded exactly as received, after being logged.
        motgCardReader.onError(ErrorCode);
    }

    public static byte[] OnGetFileCallBack_otg(int cmdid) {
        byte[] file = null;
        try {
            // A channel not yet set throws here and is caught, which gives the 0xFF marker.
            file = otgCard.getFile(cmdid);
        } catch (Exception e1) {
            e1.printStackTrace();
            DeviceLog.d("SENTER.DEVICE_LOG", "ffffff");
            return new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        }
        DeviceLog.d("SENTER.DEVICE_LOG", "OnGetFileCallBack:" + ByteUtils.toHexString(file) + String.format(" len=%d", file.length));
        return file;
    }

    public static boolean OnReadFileCallBack_otg() {
        DeviceLog.d("SENTER.DEVICE_LOG", "java OnReadFileCallBack_otg");
        try {
            DeviceLog.d("SENTER.DEVICE_LOG", "java read");
            // Failures, including a missing channel, surface as false rather than as an exception.
            return otgCard.readFile();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return false;
    }
}
