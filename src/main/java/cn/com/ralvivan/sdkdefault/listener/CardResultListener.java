package cn.com.ralvivan.sdkdefault.listener;

/**
 * Receives each whole frame that SecureChannel reads from the photo server.
 */
public interface CardResultListener {

    void onResult(byte[] data);
}
