/*
 * Stand-in for the USB-OTG ID-card/SIM reader, a device plugged into the phone's USB port, and
 * its link (Connection: a Robolectric shadow of UsbDeviceConnection). The reader has one
 * interface with a bulk IN endpoint (0) and a bulk OUT endpoint (1), 64-byte packets. A request
 * comes in one transfer to OUT: [LE16 total] AA AA AA 96 69 [BE16 n] 06 00 FF [APDU] 00, zero
 * padded. Classes 00 and 80 go to the ID card in the field, others to the SIM slot; the answer
 * goes back as [LE16 total][answer + SW], cut into 64-byte packets, the last zero padded, read
 * one per IN transfer. With no card there, or for any other request, the reader says nothing
 * and an IN transfer finds nothing (-1). getSerial gives the reader's serial (its model text).
 */
package sdkstubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

public class UsbReader {
    private static final Map<String, UsbReader> READERS = new HashMap<>();
    public final UsbDevice device;
    public volatile IdCard idCard;
    public volatile SimCard sim;
    private final String serial;
    private final LinkedBlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();

    public UsbReader(int vendorId, int productId, String serial) {
        this.serial = serial;
        UsbInterface usb = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usb.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new Parcelable[] {usb});
        String name = "/dev/bus/usb/001/" + (READERS.size() + 2);
        IUsbSerialReader serialReader = (IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
                new Class<?>[] {IUsbSerialReader.class}, (p, m, a) -> serial);
        device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {config}, serial, false, false, false, false, false).build(serialReader);
        READERS.put(name, this);
    }

    private synchronized void request(byte[] f) {
        byte[] r = answer(f, idCard, sim);
        for (int off = 0; r != null && off < r.length; off += 64) packets.add(Arrays.copyOfRange(r, off, off + 64));
    }

    /** A reader's answer to one request frame, [LE16 total][answer + SW], or null for none. */
    static byte[] answer(byte[] f, IdCard idCard, SimCard sim) {
        int n = f.length < 2 ? 0 : (f[0] & 0xFF) | (f[1] & 0xFF) << 8;
        if (n < 14 || n > f.length || f[2] != (byte) 0xAA || f[9] != 6 || f[10] != 0 || f[11] != (byte) 0xFF) return null;
        byte[] apdu = Arrays.copyOfRange(f, 12, n - 1);
        boolean id = apdu[0] == 0 || apdu[0] == (byte) 0x80;
        if (id ? idCard == null : sim == null) return null;
        byte[] body = id ? idCard.apdu(apdu) : sim.apdu(apdu);
        byte[] r = new byte[body.length + 2];
        r[0] = (byte) r.length;
        r[1] = (byte) (r.length >> 8);
        System.arraycopy(body, 0, r, 2, body.length);
        return r;
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject private UsbDeviceConnection connection;

        private UsbReader reader() {
            return READERS.get(((UsbDevice) ReflectionHelpers.getField(connection, "mDevice")).getDeviceName());
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                reader().request(Arrays.copyOf(buffer, length));
                return length;
            }
            byte[] p = reader().packets.poll();
            if (p == null) return -1;
            System.arraycopy(p, 0, buffer, 0, Math.min(length, p.length));
            return Math.min(length, p.length);
        }

        @Implementation
        protected String getSerial() {
            return reader().serial;
        }

        @Resetter
        public static void reset() {
            READERS.clear();
        }
    }
}
