/*
 * Stand-in for a resident ID card, as a card in the reader's field (any transport). Card logic only:
 * it answers the card APDUs the SDK's readers relay (SELECT 60xx, with an optional LE16 read length
 * and FA as in DeviceProtocolHelper.READ_CARD_APDUS, and READ BINARY 00/80 B0), from three files:
 * 6011 the card's serial (DN, 8 bytes), 6012 the 256-byte text block in the layout
 * DeviceProtocolHelper.parseOldIdentityCard reads (UTF-16LE, fixed widths), 6013 the 1024-byte WLT
 * photo. Nothing is encrypted. frame() builds the card-data frame that BluetoothCardReader's and
 * NfcCardReaderThread's parseCardData and CardReaderThread.onCardData split into text and photo.
 */
package sdkstubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public class IdCard {
    public final byte[] dn;
    public final byte[] text;
    public final byte[] photo;
    private byte[] selected;

    /** sex "1" or "2", nation a two-digit code, dates yyyyMMdd (validTo may be 长期), photo 1024 bytes. */
    public IdCard(String name, String sex, String nation, String birth, String address, String number,
                  String issuer, String validFrom, String validTo, byte[] photo) {
        String[] fields = {name, sex, nation, birth, address, number, issuer, validFrom, validTo};
        int[] widths = {15, 1, 2, 8, 35, 18, 15, 8, 8};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            sb.append(fields[i]);
            for (int k = fields[i].length(); k < widths[i]; k++) sb.append(' ');
        }
        while (sb.length() < 128) sb.append(' ');
        this.text = sb.toString().getBytes(Charset.forName("UTF-16LE"));
        this.photo = photo;
        this.dn = Arrays.copyOfRange(number.getBytes(), number.length() - 8, number.length());
    }

    /** One APDU in, the card's answer (data + SW1 SW2) out. */
    public byte[] apdu(byte[] c) {
        if (c.length >= 7 && c[1] == (byte) 0xA4 && c[4] == 2 && c[5] == 0x60) {
            if (c[6] == 0x02) return sw(new byte[0], 0x9000);
            selected = c[6] == 0x11 ? dn : c[6] == 0x12 ? text : c[6] == 0x13 ? photo : null;
            if (selected == null) return sw(new byte[0], 0x6A82);
            if (c.length < 9) return sw(new byte[0], 0x9000);
            return sw(Arrays.copyOf(selected, Math.min(selected.length, (c[7] & 0xFF) | (c[8] & 0xFF) << 8)), 0x9000);
        }
        if (c.length == 5 && c[1] == (byte) 0xB0) {
            if (selected == null) return sw(new byte[0], 0x6986);
            int off = Math.min(selected.length, (c[2] & 0xFF) << 8 | (c[3] & 0xFF));
            return sw(Arrays.copyOfRange(selected, off, Math.min(selected.length, off + (c[4] & 0xFF))), 0x9000);
        }
        return sw(new byte[0], 0x6D00);
    }

    static byte[] sw(byte[] data, int sw) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return r;
    }

    /**
     * The card-data frame: [4 bytes][LE32 n][payload], the payload being [0][LE16 D+2] and the
     * reader frame of D bytes (AA AA AA 96 69, BE16 length, 00 00 90, BE16 text and photo lengths,
     * text, photo, XOR check byte) cut into 62 bytes, then groups of one counter byte and 64 bytes,
     * the last group zero-filled; the trailer (e.g. AA x5 + check code) follows the last group.
     */
    public static byte[] frame(byte[] text, byte[] photo, byte[] trailer) {
        ByteArrayOutputStream sam = new ByteArrayOutputStream();
        int len = 3 + 4 + text.length + photo.length + 1;
        sam.write(new byte[] {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69,
                (byte) (len >> 8), (byte) len, 0, 0, (byte) 0x90,
                (byte) (text.length >> 8), (byte) text.length, (byte) (photo.length >> 8), (byte) photo.length}, 0, 14);
        sam.write(text, 0, text.length);
        sam.write(photo, 0, photo.length);
        byte[] s = sam.toByteArray();
        byte x = 0;
        for (int i = 5; i < s.length; i++) x ^= s[i];
        s = Arrays.copyOf(s, s.length + 1);
        s[s.length - 1] = x;

        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0);
        p.write(s.length + 2);
        p.write((s.length + 2) >> 8);
        p.write(s, 0, Math.min(62, s.length));
        for (int off = 62, g = 1; off < s.length; off += 64, g++) {
            p.write(g);
            p.write(Arrays.copyOfRange(s, off, off + 64), 0, 64);
        }
        p.write(trailer, 0, trailer.length);
        byte[] payload = p.toByteArray();
        byte[] f = new byte[8 + payload.length];
        f[4] = (byte) payload.length;
        f[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 8, payload.length);
        return f;
    }
}
