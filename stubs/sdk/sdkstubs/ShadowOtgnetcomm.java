/*
 * Stand-in for the native library otgnetcomm (libotgnetcomm.so) behind
 * com.ralvivan.ndk.otgnetcomm, as a Robolectric shadow (the package must be instrumented). Connect
 * reaches the decode server at host:port (DecodeServer) and returns false when nothing answers
 * there; otherwise it relays the server's card requests to the USB reader through the class's own
 * callbacks (OnReceiveCallBack_otg with the APDU wrapped as a reader frame, OnGetFileCallBack_otg,
 * OnReadFileCallBack_otg) and ends with OnReceiveResult_otg(frame, length, dn) or
 * OnReceiveError_otg(code), then returns true. Close, setJNIEnv and ReleaseJNIEnv stay the no-ops
 * Robolectric makes of them.
 */
package sdkstubs;

import cn.com.ralvivan.sdkdefault.helper.DeviceProtocolHelper;

import com.ralvivan.ndk.otgnetcomm;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = otgnetcomm.class, isInAndroidSdk = false)
public class ShadowOtgnetcomm {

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
                return unframe(otgnetcomm.OnReceiveCallBack_otg(DeviceProtocolHelper.buildApduRequest(apdu), 0));
            }

            @Override
            public byte[] getFile(int id) {
                return unframe(otgnetcomm.OnGetFileCallBack_otg(id));
            }

            @Override
            public boolean readFile() {
                return otgnetcomm.OnReadFileCallBack_otg();
            }

            @Override
            public void result(byte[] frame, byte[] dn) {
                otgnetcomm.OnReceiveResult_otg(frame, frame.length, dn);
            }

            @Override
            public void error(int code) {
                otgnetcomm.OnReceiveError_otg(code);
            }
        });
    }

    /** A reader reply cut to its LE16 length and without it; the no-card marker FF FF FF gives none. */
    private static byte[] unframe(byte[] r) {
        byte[] t = DeviceProtocolHelper.trimToLength(r);
        return Arrays.copyOfRange(t, Math.min(2, t.length), t.length);
    }
}
