/*
 * Bridges the native nfcnetcomm library and an NFC card. The constructor stores the card, the
 * reader thread and the handler in static fields. The static *_nfc hooks transceive command bytes,
 * fetch or read files, and hand results and error codes to the reader thread. Constructing a new
 * instance replaces these objects for every hook. ReleaseJNIEnv is declared alongside setJNIEnv,
 * and both are implemented natively.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;
import cn.com.ralvivan.sdkdefault.mediator.impl.NfcCard;
import cn.com.ralvivan.sdkdefault.mediator.impl.NfcCardReaderThread;

public class nfcnetcomm {
    private static NfcCard cachedNFCCard = null;
    private static NfcCardReaderThread mnfcReadCard = null;
    private static Handler deviceHandler = null;

    static {
        System.loadLibrary("nfcnetcomm");
    }

    public nfcnetcomm(NfcCard newCard, NfcCardReaderThread mNfcCardReader, Handler newDeviceHandler) {
        cachedNFCCard = newCard;
        mnfcReadCard = mNfcCardReader;
        deviceHandler = newDeviceHandler;
    }

    public native boolean Connect(String host, int port, String tmnno, String startrunno, String runno);

    public native void Close();

    public native void setJNIEnv();

    public native void ReleaseJNIEnv();

    public static byte[] OnReceiveCallBack_nfc(byte[] cmd, int Param1) {
        DeviceLog.d("SENTER.DEVICE_LOG", "get ndk datas:" + ByteUtils.toHexString(cmd));
        // The connection check runs before transceive, so a disconnected card returns the 0xFF
        // marker without sending anything.
        if (!cachedNFCCard.isConnected()) {
            DeviceLog.d("SENTER.DEVICE_LOG", "cachedNFCCard.isConnect");
            return new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        }
        byte[] resp = cachedNFCCard.transceive(cmd);
        // A null reply is also turned into the same three 0xFF bytes, so callers see one failure
        // shape.
        if (resp == null) {
            return new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        }
        DeviceLog.d("SENTER.DEVICE_LOG", "getdatas:" + ByteUtils.toHexString(resp));
        return resp;
    }

    public static void OnReceiveResult_nfc(byte[] result, int Param1, byte[] pdn) {
        DeviceLog.d("SENTER.DEVICE_LOG", "get so datas:" + ByteUtils.toHexString(result));
        // Logs the pdn bytes as well, then forwards both arrays unchanged to the reader thread.
        DeviceLog.d("SENTER.DEVICE_LOG", "dn:" + ByteUtils.toHexString(pdn));
        mnfcReadCard.parseCardData(result, Param1, pdn);
    }

    public static void OnReceiveError_nfc(int ErrorCode) {
        DeviceLog.d("SENTER.DEVICE_LOG", String.format("OnReceiveError = %d", ErrorCode));
        mnfcReadCard.notifyCardError(ErrorCode);
    }

    public static byte[] OnGetFileCallBack_nfc(int cmdid) {
        byte[] file = null;
        try
        {
            // An exception from the card lookup is caught below and becomes the 0xFF marker.
            file = cachedNFCCard.getFile(cmdid);

        } catch (Exception e1) {
            e1.printStackTrace();
            DeviceLog.d("SENTER.DEVICE_LOG", "ffffff");
            return new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        }
        DeviceLog.d("SENTER.DEVICE_LOG", "OnGetFileCallBack:" + ByteUtils.toHexString(file) + String.format(" len=%d", file.length));
        return file;
    }

    public static boolean OnReadFileCallBack_nfc() {
        try
        {
            // Any exception from the card read is reported as false.
            return cachedNFCCard.readFile();

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return false;
    }
}
