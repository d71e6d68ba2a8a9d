/*
 * Stand-in for the phone's built-in serial card port: the device node /dev/ttyHSL1 with the SIM
 * reader behind it (a Robolectric shadow of android_serialport_api.SerialPort), and the port's
 * power switch (Power, a shadow of cn.com.ralvivan.hardware.CardPortController). Only
 * /dev/ttyHSL1 opens, and not on a phone without it (missing). The reader takes request frames
 * written to the port, [LE16 total] AA AA AA 96 69 [BE16 n] 06 00 FF [APDU] 00, one a write, and
 * while the port is powered and enabled
 * answers each with [LE16 total][the SIM's answer + SW] (or, when bare, with the length field
 * alone), which one read (SerialPort_ReadData) gives whole (with chunk set, in pieces of at most
 * chunk bytes); with no SIM, the port off, or for any other frame, it says nothing and a read
 * gives no bytes. A closed port takes no writes and gives nothing to read.
 */
package sdkstubs;

import android_serialport_api.SerialPort;
import android_serialport_api.a;

import cn.com.ralvivan.hardware.CardPortController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(value = SerialPort.class, isInAndroidSdk = false)
public class SerialDevice {
    /** The SIM in the port's slot, or null. */
    public static volatile SimCard sim;
    /** The most bytes one read gives (0: a whole reply). */
    public static volatile int chunk;
    /** The phone has no /dev/ttyHSL1; bare: the reader answers with [LE16 2] and nothing more. */
    public static volatile boolean missing, bare;
    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private volatile boolean open;

    /** What the reader sent: available() is what is left of one reply. */
    private final InputStream in = new InputStream() {
        private byte[] reply = new byte[0];
        private int at;

        @Override
        public int available() {
            if (at == reply.length && !replies.isEmpty()) {
                reply = replies.poll();
                at = 0;
            }
            return reply.length - at;
        }

        @Override
        public int read() {
            return available() > 0 ? reply[at++] & 0xFF : -1;
        }
    };

    private final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (!open) throw new IOException("Stream Closed");
            byte[] r = Power.on && Power.enabled ? UsbReader.answer(Arrays.copyOfRange(b, off, off + len), null, sim) : null;
            if (r != null) replies.add(bare ? new byte[] {2, 0} : r);
        }
    };

    @Implementation
    protected void __constructor__(File device, int baudrate, int flags) throws IOException {
        if (missing || !"/dev/ttyHSL1".equals(device.getPath())) throw new FileNotFoundException(device + " (No such file or directory)");
        open = true;
    }

    @Implementation
    protected InputStream getInputStream() {
        return in;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return out;
    }

    @Implementation
    protected static a SerialPort_ReadData(SerialPort port) throws IOException {
        SerialDevice d = Shadow.extract(port);
        a result = new a();
        int n = d.open ? d.in.available() : 0;
        if (chunk > 0) n = Math.min(n, chunk);
        if (n > 0) {
            result.a = new byte[n];
            result.b = d.in.read(result.a, 0, n);
        }
        return result;
    }

    @Implementation
    protected void close() {
        open = false;
    }

    @Resetter
    public static void reset() {
        sim = null;
        Power.on = false;
        Power.enabled = false;
    }

    @Implements(value = CardPortController.class, isInAndroidSdk = false)
    public static class Power {
        public static volatile boolean on;
        public static volatile boolean enabled;

        @Implementation
        protected void powerOn() {
            on = true;
        }

        @Implementation
        protected void powerOff() {
            on = false;
        }

        @Implementation
        protected void enablePort() {
            enabled = true;
        }

        @Implementation
        protected void disablePort() {
            enabled = false;
        }
    }
}
