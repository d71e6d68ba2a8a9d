/*
 * Stand-in for the remote card-decode server (HOST:P) that the SDK's native libraries talk to, and
 * for the libraries' side of that link (connect, used by the ndk shadows). The real protocol is
 * inside the libraries and unknown; this one is plain: messages are [type][LE32 n][n bytes]. The
 * library says hello (its Connect arguments, as text); the server, standing in for the remote SAM,
 * has it relay card commands to the reader: C (one APDU), F (file n through OnGetFileCallBack), R
 * (OnReadFileCallBack), each answered with A (the card's data + SW). With every answer ending 90 00
 * it sends D: [LE16 n][DN][card-data frame] built from files 6011 (DN), 6012 (text) and 6013 (photo)
 * with an AA trailer carrying the MD5 of text and photo as check code (none when sendsTrailer is
 * false); otherwise E 2 (card error).
 * Nothing is decrypted: the card's files are plain. Listens on 127.0.0.1 only.
 */
package sdkstubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DecodeServer implements Closeable {

    /** What the library does with the server's requests: the ndk shadow's own callbacks. */
    public interface Relay {
        byte[] command(byte[] apdu);
        byte[] getFile(int id);
        boolean readFile();
        void result(byte[] frame, byte[] dn);
        void error(int code);
    }

    /** Each session's hello: meid, ICCID, key, reader serial and havesam, one a line. */
    public final List<String> hellos = new CopyOnWriteArrayList<>();
    public volatile boolean sendsTrailer = true;
    private final ServerSocket server = new ServerSocket();

    public DecodeServer(int port) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> session(s)).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void session(Socket s) {
        byte[][] asks = {{'C', 0, (byte) 0xA4, 0, 0, 2, 0x60, 2}, {'F', 0}, {'F', 1}, {'F', 2}, {'R'}};
        byte[][] got = new byte[asks.length][];
        try (Socket c = s) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            byte[] h = take(in);
            hellos.add(new String(h, 1, h.length - 1, "UTF-8"));
            for (int i = 0; i < asks.length; i++) {
                put(out, asks[i][0], Arrays.copyOfRange(asks[i], 1, asks[i].length));
                got[i] = take(in);
                int n = got[i].length;
                if (n < 3 || got[i][n - 2] != (byte) 0x90 || got[i][n - 1] != 0) {
                    put(out, 'E', new byte[] {2});
                    return;
                }
            }
            byte[] dn = Arrays.copyOfRange(got[1], 1, got[1].length - 2);
            byte[] text = Arrays.copyOfRange(got[2], 1, got[2].length - 2);
            byte[] photo = Arrays.copyOfRange(got[3], 1, got[3].length - 2);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(text);
            String check = String.format("%032x", new BigInteger(1, md5.digest(photo)));
            byte[] trailer = sendsTrailer ? ("\u00AA\u00AA\u00AA\u00AA\u00AA" + check).getBytes("ISO-8859-1") : new byte[0];
            byte[] frame = IdCard.frame(text, photo, trailer);
            byte[] d = new byte[2 + dn.length + frame.length];
            d[0] = (byte) dn.length;
            System.arraycopy(dn, 0, d, 2, dn.length);
            System.arraycopy(frame, 0, d, 2 + dn.length, frame.length);
            put(out, 'D', d);
        } catch (Exception e) {
            // the library hung up
        }
    }

    /** The library's side: true once the session ended with a result or an error delivered. */
    public static boolean connect(String host, int port, String hello, Relay relay) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 3000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            put(out, 'H', hello.getBytes("UTF-8"));
            while (true) {
                byte[] m = take(in);
                byte[] d = Arrays.copyOfRange(m, 1, m.length);
                switch (m[0]) {
                    case 'C': put(out, 'A', relay.command(d)); break;
                    case 'F': put(out, 'A', relay.getFile(d[0])); break;
                    case 'R': put(out, 'A', relay.readFile() ? new byte[] {(byte) 0x90, 0} : new byte[] {0x6F, 0}); break;
                    case 'E': relay.error(d[0]); return true;
                    case 'D':
                        int n = (d[0] & 0xFF) | (d[1] & 0xFF) << 8;
                        relay.result(Arrays.copyOfRange(d, 2 + n, d.length), Arrays.copyOfRange(d, 2, 2 + n));
                        return true;
                    default: return false;
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    static void put(OutputStream out, int type, byte[] b) throws IOException {
        byte[] m = new byte[5 + b.length];
        m[0] = (byte) type;
        for (int i = 0; i < 4; i++) m[1 + i] = (byte) (b.length >> (8 * i));
        System.arraycopy(b, 0, m, 5, b.length);
        out.write(m);
        out.flush();
    }

    static byte[] take(DataInputStream in) throws IOException {
        byte[] h = new byte[5];
        in.readFully(h);
        byte[] m = new byte[1 + ((h[1] & 0xFF) | (h[2] & 0xFF) << 8 | (h[3] & 0xFF) << 16 | (h[4] & 0xFF) << 24)];
        m[0] = h[0];
        in.readFully(m, 1, m.length - 1);
        return m;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
