/*
 * Adapts INFCardReader to a single NfcCardReaderThread, forwarding each call to it under the
 * thread's own method name. Both read methods call the same readCard(intent). readCardWithIntent
 * drops the String result, while readCardWithIntent_Sync returns it. getCardInfo instead returns
 * whatever waitForResult gives.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.com.ralvivan.mediator.INFCardReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.NfcCardReaderThread;

/**
 * Forwards each INFCardReader call to the one NfcCardReaderThread built in the constructor.
 */
public class NCardRead implements INFCardReader {

    /**
     * Set once in the constructor and never reassigned, so every call, OnDestroy included, reaches
     * the same reader.
     */
    private NfcCardReaderThread mNfcCardReader;

    /**
     * 构造函数
     *
     * @param callbackHandler 结果主动回调Handler
     * @param context         前台分发时须为Activity
     */
    public NCardRead(Handler callbackHandler, Context context) {
        mNfcCardReader = new NfcCardReaderThread(callbackHandler, context);
    }

    @Override
    public void DisableSystemNFCMessage() {
        mNfcCardReader.disableNfcForeground();
    }

    @Override
    public boolean EnableSystemNFCMessage() {
        return mNfcCardReader.enableNfcForeground();
    }

    /**
     * 退出读卡线程
     */
    @Override
    public void OnDestroy() {
        // The network link is released before the looper is quit. Nothing here rebuilds the reader
        // afterwards.
        mNfcCardReader.releaseNetComm();
        mNfcCardReader.getLooper().quit();
    }

    @Override
    public String getApplicationPath() {
        return mNfcCardReader.getFilesPath();
    }

    @Override
    public String getCardInfo() {
        // The result comes from the thread's waitForResult; this class keeps no copy of it.
        return mNfcCardReader.waitForResult();
    }

    @Override
    public String getServerAddress() {
        return mNfcCardReader.getServerHost();
    }

    @Override
    public int getServerPort() {
        return mNfcCardReader.getPort();
    }

    @Override
    public boolean isNFC(Intent intent) {
        return mNfcCardReader.isCardIntent(intent);
    }

    @Override
    public void readCardWithIntent(Intent intent) {
        // Same call as readCardWithIntent_Sync; only the returned String is discarded here.
        mNfcCardReader.readCard(intent);
    }

    @Override
    public String readCardWithIntent_Sync(Intent intent) {
        return mNfcCardReader.readCard(intent);
    }

    @Override
    public void setKey(String key) {
        mNfcCardReader.setKeyName(key);
    }

    @Override
    public void setServerAddress(String serverAddress) {
        mNfcCardReader.setServerHost(serverAddress);
    }

    @Override
    public void setServerPort(int port) {
        mNfcCardReader.setPort(port);
    }
}
