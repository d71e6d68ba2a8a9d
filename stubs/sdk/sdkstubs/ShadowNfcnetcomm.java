/*
 * Stand-in for the native library nfcnetcomm (libnfcnetcomm.so) behind
 * com.ralvivan.ndk.nfcnetcomm, as a Robolectric shadow (the package must be instrumented). Connect
 * reaches the decode server at host:port (DecodeServer) and returns false when nothing answers
 * there; otherwise it relays the server's card requests to the tag through the class's own
 * callbacks (OnReceiveCallBack_nfc with the bare APDU, OnGetFileCallBack_nfc,
 * OnReadFileCallBack_nfc) and ends with OnReceiveResult_nfc(frame, length, dn) or
 * OnReceiveError_nfc(code), then returns true. Close, setJNIEnv and ReleaseJNIEnv stay the no-ops
 * Robolectric makes of them.
 */
package sdkstubs;

import com.ralvivan.ndk.nfcnetcomm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = nfcnetcomm.class, isInAndroidSdk = false)
public class ShadowNfcnetcomm {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected boolean Connect(String host, int port, String tmnno, String startrunno, String runno) {
        return DecodeServer.connect(host, port, tmnno + "\n" + startrunno + "\n" + runno, new DecodeServer.Relay() {
            @Override
            public byte[] command(byte[] apdu) {
                return nfcnetcomm.OnReceiveCallBack_nfc(apdu, 0);
            }

            @Override
            public byte[] getFile(int id) {
                return nfcnetcomm.OnGetFileCallBack_nfc(id);
            }

            @Override
            public boolean readFile() {
                return nfcnetcomm.OnReadFileCallBack_nfc();
            }

            @Override
            public void result(byte[] frame, byte[] dn) {
                nfcnetcomm.OnReceiveResult_nfc(frame, frame.length, dn);
            }

            @Override
            public void error(int code) {
                nfcnetcomm.OnReceiveError_nfc(code);
            }
        });
    }
}
