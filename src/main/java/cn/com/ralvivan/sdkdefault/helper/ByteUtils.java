/*
 * Converts between little-endian byte arrays and 16- or 32-bit integers, joins byte arrays, and
 * renders bytes as uppercase hex text; all methods are static and share no state.
 */
package cn.com.ralvivan.sdkdefault.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils {

    /**
     * Reads only bytes 0 and 1 as a signed little-endian short widened to int, so at least two
     * bytes are required; {0x34,0x12} gives 0x1234 and {0xFF,0xFF} gives -1.
     */
    public static int bytesToShort(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bytes[0]);
        buffer.put(bytes[1]);
        return buffer.getShort(0);
    }

    /**
     * Keeps only the low 16 bits of i, low byte first; 0x1234 gives {0x34,0x12}.
     */
    public static byte[] shortToBytes(int i) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) i);
        return buffer.array();
    }

    /**
     * If either argument is null or empty, the other argument itself is returned, not a copy, and
     * it may be null.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        if (a == null) {
            return b;
        } else {
            if (a.length < 1) {
                return b;
            }
            if (b == null) {
                return a;
            } else {
                if (b.length < 1) {
                    return a;
                }
                byte[] c = new byte[a.length + b.length];

                for (int i = 0; i < (a.length + b.length); i++) {
                    if (i < a.length) {
                        c[i] = a[i];
                    } else {
                        c[i] = b[i - a.length];
                    }
                }

                return c;
            }
        }
    }

    /**
     * Reads bytes 0 to 3 little-endian, so {0x01,0,0,0} gives 1.
     */
    public static int bytesToInt(byte[] buf) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(buf[0]);
        buffer.put(buf[1]);
        buffer.put(buf[2]);
        buffer.put(buf[3]);
        return buffer.getInt(0);
    }

    public static byte[] intToBytes(int i) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(i);
        return buffer.array();
    }

    /**
     * Masking with 0xFF maps negative bytes to 0..255, and values below 0x10 get a leading zero,
     * so each byte yields exactly two digits; 0x0A becomes "0A".
     */
    public static String toHexString(byte[] data) {
        if (data == null || data.length < 1) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 0; i < data.length; i++) {
            int v = data[i] & 0xFF;
            if (v < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(v));
        }

        return sb.toString().toUpperCase();
    }

    /**
     * Every byte, the last included, is followed by a space; {0x01,0xAB} gives "01 AB ".
     */
    public static String toSpacedHexString(byte[] data) {
        if (data == null || data.length < 1) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 0; i < data.length; i++) {
            int v = data[i] & 0xFF;
            if (v < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(v));
            sb.append(" ");
        }

        return sb.toString().toUpperCase();
    }

}
