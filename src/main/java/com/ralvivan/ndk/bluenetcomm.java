/*
 * Bridges the native bluenetcomm library and a Bluetooth card link. The constructor stores the
 * link, the reader and the handler in static fields. The static On* hooks use these to send
 * command bytes, fetch or read files, and pass results or error codes to the reader. Because the
 * fields are static, a new instance replaces the objects for all hooks, and construction must
 * happen before any hook needs a device. Failed sends and file fetches return three 0xFF bytes
 * instead of throwing.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.DeviceProtocolHelper;
import cn.com.ralvivan.sdkdefault.mediator.impl.BluetoothCardReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.CardLink;
import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;

public class bluenetcomm {
    private static CardLink blueCard = null;
    private static BluetoothCardReader mBlueCardReader = null;
    private static Handler deviceHandler = null;
    /**
     * Shared by every call; each send overwrites it before the check.
     */
    private static int writeflag  = 0;
    static { System.loadLibrary("bluenetcomm");}
    public bluenetcomm(CardLink blueNetCard,BluetoothCardReader mNetCardReader,Handler newDeviceHandler)
    {
        blueCard = blueNetCard;
        mBlueCardReader = mNetCardReader;
        deviceHandler = newDeviceHandler;
    }
    public native boolean Connect(String host,int port,String tmnno,String startrunno,String runno,byte[] section,boolean havesam);
    public native void getICCID();
    public native void Close();
    public native void setJNIEnv();
    public static byte[] OnReceiveCallBack(byte[] cmd,int Param1)
    {
        DeviceLog.d("SENTER.DEVICE_LOG","get ndk datas:" + ByteUtils.toHexString(cmd));
        long start =  System.nanoTime();//获取开始时间
        try
        {
            // 248: Bluetooth write error code
            writeflag = 248;
            // With no link set, writeflag keeps 248, and the call returns the 0xFF marker without
            // touching the device.
            if (blueCard != null) {
                writeflag = blueCard.send(cmd);
            }
            if(writeflag == 248)
            {
                DeviceLog.d("SENTER.DEVICE_LOG","writeflag == Error.ERR_BTWRITE");
                return new byte[] { (byte)0xFF, (byte)0xFF, (byte)0xFF};
            }

        }
        catch (Exception e1) {
            DeviceLog.d("SENTER.DEVICE_LOG","OnReceiveCallBack err");
            // The command may not have gone out, so no response is read for it.
            return new byte[] { (byte)0xFF, (byte)0xFF, (byte)0xFF};
        }
        // The response is read only after a successful send, from the same link the command went
        // out on.
        byte[] recBytes = DeviceProtocolHelper.readCardResponse(blueCard);
        long stop =  System.nanoTime();//获取结束时间
        // Logs whole milliseconds and then the leftover nanoseconds; 12,345,678 ns prints 12ms
        // :345678.
        DeviceLog.d("操作时间",(stop-start)/1000000 + "ms" + " :" + (stop-start)%1000000 );
        return recBytes;
    }
    public static void OnReceiveResult(byte[] result,int Param1,byte[] pdn)
    {
        DeviceLog.d("SENTER.DEVICE_LOG","get so datas:" + ByteUtils.toHexString(result));
        mBlueCardReader.parseCardData(result,Param1,pdn);
    }
    public static void OnReceiveError(int ErrorCode)
    {
        DeviceLog.d("SENTER.DEVICE_LOG",String.format("OnReceiveError = %d",ErrorCode));
        mBlueCardReader.handleError(ErrorCode);
    }
    public static void OnReceiveSIMError(int ErrorCode)
    {
    }
    public static byte[] OnGetFileCallBack(int cmdid)
    {
        byte[] file = null;
        try
        {
            // A null link throws here and is caught below, which yields the 0xFF marker.
            file = blueCard.getFile(cmdid);

        }
        catch (Exception e1) {
            e1.printStackTrace();
            DeviceLog.d("SENTER.DEVICE_LOG","ffffff");
            return new byte[] { (byte)0xFF, (byte)0xFF, (byte)0xFF};
        }
        DeviceLog.d("SENTER.DEVICE_LOG","OnGetFileCallBack:" + ByteUtils.toHexString(file) + String.format(" len=%d", file.length));
        return file;
    }
    public static boolean OnReadFileCallBack()
    {
        try
        {
            // Any exception, including one from a null link, is reported as false.
            return blueCard.readFile();

        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        return false;
    }
}
