package cn.com.ralvivan.mediator;

import android.content.Intent;

/**
 * Reads an ID card held to the phone's NFC. NFCardReader passes every call to the implementation
 * that SdkLoader finds for this interface.
 */
public interface INFCardReader {

    void DisableSystemNFCMessage();

    boolean EnableSystemNFCMessage();

    void OnDestroy();

    String getApplicationPath();

    String getCardInfo();

    String getServerAddress();

    int getServerPort();

    boolean isNFC(Intent intent);

    void readCardWithIntent(Intent intent);

    String readCardWithIntent_Sync(Intent intent);

    void setKey(String key);

    void setServerAddress(String serverAddress);

    void setServerPort(int port);
}
