/*
 * Stand-in for the Bluetooth (SPP) ID-card/SIM reader, a device reached through Robolectric's
 * Bluetooth socket. A reader is registered under its MAC address; the Device shadow gives each
 * createRfcommSocketToServiceRecord a fresh socket whose Socket shadow streams talk to that reader
 * (connect() fails for an address with no reader). Frames in both directions are [LE16 total][body].
 * The reader answers 03 00 FF (at bytes 9-11) with its serial (none when it has no serial), and
 * 06 00 FF (wrapped APDU, the APDU at bytes 12 .. total-1) with the card's answer: classes 00 and 80
 * go to the ID card in the field, others to the SIM slot; with no card there, no answer. Other
 * commands (record, identity) get none. As on a phone, a read waiting for a reply is not ended by
 * an interrupt, only by a reply or the socket's close.
 */
package sdkstubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class BtReader {
    private static final Map<String, BtReader> READERS = new HashMap<>();
    public final String serial;
    public volatile IdCard idCard;
    public volatile SimCard sim;

    public BtReader(String address, String serial) {
        this.serial = serial;
        READERS.put(address, this);
    }

    /** One request frame in, the reply frame out, or null for none. */
    synchronized byte[] handle(byte[] f) {
        if (f.length < 12 || f[10] != 0 || f[11] != (byte) 0xFF) return null;
        byte[] body;
        if (f[9] == 3 && serial != null) {
            body = serial.getBytes();
        } else if (f[9] == 6 && f.length > 13) {
            byte[] apdu = Arrays.copyOfRange(f, 12, f.length - 1);
            boolean id = apdu[0] == 0 || apdu[0] == (byte) 0x80;
            if (id ? idCard == null : sim == null) return null;
            body = id ? idCard.apdu(apdu) : sim.apdu(apdu);
        } else {
            return null;
        }
        byte[] r = new byte[body.length + 2];
        r[0] = (byte) r.length;
        r[1] = (byte) (r.length >> 8);
        System.arraycopy(body, 0, r, 2, body.length);
        return r;
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
            ((Socket) Shadow.extract(s)).reader = READERS.get(device.getAddress());
            return s;
        }

        @Resetter
        public static void reset() {
            READERS.clear();
            ShadowBluetoothDevice.reset();
        }
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        BtReader reader;
        private volatile boolean closed;
        private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

        private final InputStream in = new InputStream() {
            private byte[] left;

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int available() {
                byte[] next = left != null ? left : replies.peek();
                return next == null ? 0 : next.length;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (left == null) {
                    try {
                        left = replies.take();
                    } catch (InterruptedException e) {
                        // not the end of the wait
                    }
                }
                if (left.length == 0) return -1;
                int n = Math.min(len, left.length);
                System.arraycopy(left, 0, b, off, n);
                left = n < left.length ? Arrays.copyOfRange(left, n, left.length) : null;
                return n;
            }

            @Override
            public void close() {
                replies.add(new byte[0]);
            }
        };

        private final OutputStream out = new OutputStream() {
            private byte[] pending = new byte[0];

            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) throws IOException {
                if (closed) throw new IOException("socket closed");
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                all.write(pending, 0, pending.length);
                all.write(b, off, len);
                byte[] p = all.toByteArray();
                int n;
                while (p.length >= 2 && p.length >= (n = Math.max(2, (p[0] & 0xFF) | (p[1] & 0xFF) << 8))) {
                    byte[] r = reader.handle(Arrays.copyOf(p, n));
                    if (r != null) replies.add(r);
                    p = Arrays.copyOfRange(p, n, p.length);
                }
                pending = p;
            }

            @Override
            public void close() {
                closed = true;
            }
        };

        @Implementation
        @Override
        protected void connect() throws IOException {
            if (reader == null) throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            super.connect();
        }

        @Implementation
        @Override
        protected InputStream getInputStream() {
            return in;
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            return out;
        }
    }
}
