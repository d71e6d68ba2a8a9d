/*
 * Stand-in for the photo-decode server (HOST:P+2) that turns a card's WLT photo into an image.
 * WLT decoding can't be had (the format is not published), so a plain rule stands in for it: the
 * image is a 24-bit BMP, 32 pixels wide, one grey pixel per WLT byte (its value as the grey level),
 * rows from the top. Request: 02 00 00 90 | LE32 n | n bytes (or, from the OTG reader, LE32 n | n
 * bytes); reply: 02 00 01 90 | LE32 m | m bytes of image, in one write. While refusing it decodes
 * nothing and replies 02 00 00 00 | LE32 0. Listens on 127.0.0.1 only.
 */
package sdkstubs;

import cn.com.shptbm.idcr.DecodeWlt;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PhotoServer implements Closeable {
    private final ServerSocket server = new ServerSocket();
    public volatile boolean refusing;

    public PhotoServer(int port) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] h = new byte[4];
                    in.readFully(h);
                    if (h[0] == 2 && h[1] == 0 && h[2] == 0 && h[3] == (byte) 0x90) in.readFully(h);
                    byte[] wlt = new byte[(h[0] & 0xFF) | (h[1] & 0xFF) << 8 | (h[2] & 0xFF) << 16 | (h[3] & 0xFF) << 24];
                    in.readFully(wlt);
                    byte[] img = refusing ? new byte[0] : image(wlt);
                    byte[] r = new byte[8 + img.length];
                    r[0] = 2;
                    r[2] = (byte) (refusing ? 0 : 1);
                    r[3] = (byte) (refusing ? 0 : 0x90);
                    putInt(r, 4, img.length);
                    System.arraycopy(img, 0, r, 8, img.length);
                    s.getOutputStream().write(r);
                    s.getOutputStream().flush();
                } catch (IOException e) {
                    if (server.isClosed()) return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** The image the server makes of these WLT bytes: the WLT decoder stand-in's rule. */
    public static byte[] image(byte[] wlt) {
        return DecodeWlt.image(wlt);
    }

    private static void putInt(byte[] b, int offset, int value) {
        for (int i = 0; i < 4; i++) b[offset + i] = (byte) (value >> (8 * i));
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
