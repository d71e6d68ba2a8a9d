/*
 * Adapts OTGCardReader to a single CardReaderThread, forwarding each call under the thread's own
 * method name. readCard and readCard_Sync both call startReading; the first drops its String,
 * while getCardInfo returns buildResultJson instead. SimInit maps to checkDevice and writeSimCard
 * to runInitScript, so SIM work goes through the same reader object as ID reads. OnDestroy
 * releases the network link and then quits the reader's looper.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.OTGCardReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.CardReaderThread;

/**
 * Forwards each OTGCardReader call to the one CardReaderThread built in the constructor.
 */
public class OCardRead implements OTGCardReader {

    /**
     * Set once in the constructor and never reassigned; every method, including OnDestroy, works
     * on this one reader.
     */
    private CardReaderThread mOtgCardReader;

    /**
     * 构造函数
     *
     * @param callbackHandler 结果主动回调Handler
     * @param context
     */
    public OCardRead(Handler callbackHandler, Context context) {
        mOtgCardReader = new CardReaderThread(callbackHandler, context);
    }

    /**
     * 退出读卡线程
     */
    @Override
    public void OnDestroy() {
        mOtgCardReader.releaseNetComm();
        mOtgCardReader.getLooper().quit();
    }

    @Override
    public boolean SimInit() {
        // SimInit reports checkDevice's boolean unchanged; there is no separate SIM setup step in
        // this class.
        return mOtgCardReader.checkDevice();
    }

    @Override
    public String TransmitCard(String APDUStr) {
        return mOtgCardReader.sendApdu(APDUStr);
    }

    @Override
    public String getApplicationPath() {
        return mOtgCardReader.getFilesDirPath();
    }

    @Override
    public String getCardInfo() {
        return mOtgCardReader.buildResultJson();
    }

    @Override
    public String getSerialNumber() {
        return mOtgCardReader.getCardCode();
    }

    @Override
    public String getServerAddress() {
        return mOtgCardReader.getServerHost();
    }

    @Override
    public int getServerPort() {
        return mOtgCardReader.getServerPort();
    }

    @Override
    public boolean openUsbDevice() {
        return mOtgCardReader.openUsbDevice();
    }

    @Override
    public void readCard() {
        // Same call as readCard_Sync; only the returned String is discarded here.
        mOtgCardReader.startReading();
    }

    @Override
    public String readCard_Sync() {
        return mOtgCardReader.startReading();
    }

    @Override
    public int readSimICCID(byte[] btICCID) {
        // The caller's buffer goes straight to readIccid, which fills it; its int result is
        // returned as is.
        return mOtgCardReader.readIccid(btICCID);
    }

    @Override
    public void setKey(String KeyName) {
        mOtgCardReader.setServerKey(KeyName);
    }

    @Override
    public void setServerAddress(String mServerHost) {
        mOtgCardReader.setServerHost(mServerHost);
    }

    @Override
    public void setServerPort(int mServerPort) {
        mOtgCardReader.setServerPort(mServerPort);
    }

    @Override
    public boolean writeSimCard(String imsi, String nationID) {
        // imsi and nationID are passed to runInitScript in that order, and its boolean is returned
        // unchanged.
        return mOtgCardReader.runInitScript(imsi, nationID);
    }
}
