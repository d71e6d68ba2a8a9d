package cn.com.ralvivan.sdkdefault.mediator.impl;

import java.io.IOException;

/**
 * The card that nfcnetcomm's callbacks talk to on behalf of the native library.
 */
public interface NfcCard {

    boolean isConnected();

    byte[] transceive(byte[] cmd);

    byte[] getFile(int cmdid) throws IOException;

    boolean readFile();
}
