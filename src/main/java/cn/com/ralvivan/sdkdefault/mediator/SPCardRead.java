package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.mediator.impl.SerialPortCardReader;

/**
 * Forwards each call to the one SerialPortCardReader built in the constructor. readSimICCID and
 * writeSimCard close the port when they end, so OpenPort comes before each of them.
 */
public class SPCardRead {

    private SerialPortCardReader mSerialCardReader;

    /**
     * 构造函数
     *
     * @param callbackHandler 结果主动回调Handler
     * @param context
     */
    public SPCardRead(Handler callbackHandler, Context context) {
        mSerialCardReader = new SerialPortCardReader(callbackHandler, context);
    }

    /**
     * 退出读卡线程
     */
    public void OnDestroy() {
        mSerialCardReader.getLooper().quit();
    }

    public boolean OpenPort(String factoryId) {
        return mSerialCardReader.OpenPort(factoryId);
    }

    public boolean ClosePort() {
        return mSerialCardReader.ClosePort();
    }

    public int readSimICCID(byte[] btICCID) {
        return mSerialCardReader.readIccid(btICCID);
    }

    public boolean writeSimCard(String imsi, String nationID) {
        return mSerialCardReader.writeSimCard(imsi, nationID);
    }
}
