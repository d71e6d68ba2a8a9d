/*
 * Fetches a URL over HTTP either into memory or into a file, both through one shared get that
 * streams the body in 8 KB chunks to any OutputStream.
 */
package cn.com.ralvivan.sdkupdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GETs of the update server. Anything but 200 is an IOException.
 */
class NetUtil {

    /**
     * The whole body is held in memory, so this fits small responses.
     */
    static byte[] readBytes(URL url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        get(url, out);
        return out.toByteArray();
    }

    /**
     * FileOutputStream creates or empties target first, so a failed download leaves an empty or
     * partial file; the stream is closed either way.
     */
    static void download(URL url, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            get(url, out);
        } finally {
            out.close();
        }
    }

    private static void get(URL url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 10 s to connect and 30 s between reads; getResponseCode sends the request and waits for
        // the status line.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } finally {
            // Released even when the status check or the copy throws.
            connection.disconnect();
        }
    }
}
