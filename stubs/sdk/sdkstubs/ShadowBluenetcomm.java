/*
 * Stand-in for the native library bluenetcomm (libbluenetcomm.so) behind
 * com.ralvivan.ndk.bluenetcomm, as a Robolectric shadow (the package must be instrumented). Connect
 * reaches the decode server at host:port (DecodeServer) and returns false when nothing answers
 * there; otherwise it relays the server's card requests to the reader through the class's own
 * callbacks (OnReceiveCallBack with the APDU wrapped as a reader frame, OnGetFileCallBack,
 * OnReadFileCallBack) and ends with OnReceiveResult(frame, length, dn) or OnReceiveError(code),
 * then returns true. Close, getICCID and setJNIEnv stay the no-ops Robolectric makes of them.
 */
package sdkstubs;

import cn.com.ralvivan.sdkdefault.helper.DeviceProtocolHelper;

import com.ralvivan.ndk.bluenetcomm;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = bluenetcomm.class, isInAndroidSdk = false)
public class ShadowBluenetcomm {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected boolean Connect(String host, int port, String tmnno, String startrunno, String runno,
                              byte[] section, boolean havesam) {
        String hello = tmnno + "\n" + startrunno + "\n" + runno + "\n" + new String(section, 2, section.length - 2) + "\n" + havesam;
        return DecodeServer.connect(host, port, hello, new DecodeServer.Relay() {
            @Override
            public byte[] command(byte[] apdu) {
                return unframe(bluenetcomm.OnReceiveCallBack(DeviceProtocolHelper.buildApduRequest(apdu), 0));
            }

            @Override
            public byte[] getFile(int id) {
                return unframe(bluenetcomm.OnGetFileCallBack(id));
            }

            @Override
            public boolean readFile() {
                return bluenetcomm.OnReadFileCallBack();
            }

            @Override
            public void result(byte[] frame, byte[] dn) {
                bluenetcomm.OnReceiveResult(frame, frame.length, dn);
            }

            @Override
            public void error(int code) {
                bluenetcomm.OnReceiveError(code);
            }
        });
    }

    /** A reader reply without its LE16 length; the no-card marker FF FF FF loses two bytes too. */
    private static byte[] unframe(byte[] r) {
        return Arrays.copyOfRange(r, Math.min(2, r.length), r.length);
    }
}
