/*
 * Stand-in for a blank (unwritten) SIM card, as a card in a reader's slot (any transport). Card
 * logic only: a GSM 11.11 file system, MF 3F00 with EF 2FE2 (ICCID), DF 7F10 with EF 6F42 (SMS
 * parameters, records of 40 bytes), DF 7F20 and DF 7FF0 each with EF 6F07 (IMSI, 9 bytes). It
 * answers class A0 commands: SELECT (9F xx), GET RESPONSE, READ BINARY, READ RECORD, UPDATE RECORD,
 * and F4, which writes its 18 bytes as two IMSI files, to 7F20/6F07 and to 7FF0/6F07 (the form the
 * SDK's personalisation script sends). A new card holds FF in 6F42 and in both 6F07.
 */
package sdkstubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimCard {
    static class Node {
        final int fid;
        final Node parent;
        final List<Node> kids = new ArrayList<>();
        byte[] data;
        final int record;

        Node(int fid, Node parent, int size, int record) {
            this.fid = fid;
            this.parent = parent;
            this.record = record;
            if (size > 0) {
                data = new byte[size];
                Arrays.fill(data, (byte) 0xFF);
            }
            if (parent != null) parent.kids.add(this);
        }
    }

    private final Node mf = new Node(0x3F00, null, 0, 0);
    private Node df = mf;
    private Node ef;
    private Node last = mf;

    /** iccid: 20 digits, stored nibble-swapped as on a real card. */
    public SimCard(String iccid) {
        Node ic = new Node(0x2FE2, mf, 10, 0);
        for (int i = 0; i < 10; i++) ic.data[i] = (byte) Integer.parseInt("" + iccid.charAt(2 * i + 1) + iccid.charAt(2 * i), 16);
        new Node(0x6F42, new Node(0x7F10, mf, 0, 0), 40, 40);
        new Node(0x6F07, new Node(0x7F20, mf, 0, 0), 9, 0);
        new Node(0x6F07, new Node(0x7FF0, mf, 0, 0), 9, 0);
    }

    /** The contents of EF ef under DF df (MF when df is 0x3F00). */
    public byte[] file(int df, int ef) {
        Node d = find(mf, df);
        return find(d == null ? mf : d, ef).data;
    }

    private static Node find(Node dir, int fid) {
        if (dir.fid == fid) return dir;
        for (Node n : dir.kids) if (n.fid == fid) return n;
        return null;
    }

    /** One APDU in, the card's answer (data + SW1 SW2) out. */
    public byte[] apdu(byte[] c) {
        if (c.length < 5 || c[0] != (byte) 0xA0) return IdCard.sw(new byte[0], 0x6E00);
        int p1 = c[2] & 0xFF, p2 = c[3] & 0xFF, p3 = c[4] & 0xFF;
        byte[] body = Arrays.copyOfRange(c, 5, c.length);
        switch (c[1] & 0xFF) {
            case 0xA4: {
                int fid = p3 == 2 && body.length >= 2 ? (body[0] & 0xFF) << 8 | (body[1] & 0xFF) : -1;
                Node n = fid == 0x3F00 ? mf : find(df, fid);
                if (n == null && df.parent != null) n = find(df.parent, fid);
                if (n == null) return IdCard.sw(new byte[0], 0x9404);
                last = n;
                if (n.data == null) {
                    df = n;
                    ef = null;
                } else {
                    df = n.parent;
                    ef = n;
                }
                return IdCard.sw(new byte[0], n.data == null ? 0x9F16 : 0x9F0F);
            }
            case 0xC0: {
                byte[] r = new byte[p3];
                int size = last.data == null ? 0 : last.data.length;
                byte[] head = {0, 0, (byte) (size >> 8), (byte) size, (byte) (last.fid >> 8), (byte) last.fid,
                        (byte) (last == mf ? 1 : last.data == null ? 2 : 4)};
                System.arraycopy(head, 0, r, 0, Math.min(p3, head.length));
                return IdCard.sw(r, 0x9000);
            }
            case 0xB0:
                if (ef == null) return IdCard.sw(new byte[0], 0x9400);
                int off = Math.min(ef.data.length, p1 << 8 | p2);
                return IdCard.sw(Arrays.copyOfRange(ef.data, off, Math.min(ef.data.length, off + p3)), 0x9000);
            case 0xB2:
            case 0xDC: {
                if (ef == null || ef.record == 0) return IdCard.sw(new byte[0], 0x9400);
                int at = (p1 - 1) * ef.record;
                if (p2 != 4 || p1 < 1 || at + ef.record > ef.data.length || p3 != ef.record) return IdCard.sw(new byte[0], 0x6700);
                if ((c[1] & 0xFF) == 0xB2) return IdCard.sw(Arrays.copyOfRange(ef.data, at, at + p3), 0x9000);
                if (body.length != p3) return IdCard.sw(new byte[0], 0x6700);
                System.arraycopy(body, 0, ef.data, at, p3);
                return IdCard.sw(new byte[0], 0x9000);
            }
            case 0xF4:
                if (p3 != 18 || body.length != 18) return IdCard.sw(new byte[0], 0x6700);
                System.arraycopy(body, 0, file(0x7F20, 0x6F07), 0, 9);
                System.arraycopy(body, 9, file(0x7FF0, 0x6F07), 0, 9);
                return IdCard.sw(new byte[0], 0x9000);
            default:
                return IdCard.sw(new byte[0], 0x6D00);
        }
    }
}
