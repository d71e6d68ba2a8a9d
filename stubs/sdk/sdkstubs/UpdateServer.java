/*
 * Stands in for the card-reader SDK's update server (HOST:P+1, plain HTTP).
 * GET /wltbmp/IdCardVersion gives the package version as text; GET /wltbmp/IdCard gives the
 * package zip built here: "a" lists the class names, one a line, and "a.jar" is a jar of those of
 * the classes that this class path holds (the device's package carries dex, which no JVM loads).
 */
package sdkstubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
    public final AtomicInteger packageDownloads = new AtomicInteger();
    private final HttpServer server;

    public UpdateServer(int port, final long version, String... classNames) throws IOException {
        final byte[] zip = buildPackage(classNames);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/wltbmp/IdCardVersion", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, (version + "\n").getBytes("UTF-8"));
            }
        });
        server.createContext("/wltbmp/IdCard", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                packageDownloads.incrementAndGet();
                reply(exchange, zip);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] buildPackage(String[] classNames) throws IOException {
        StringBuilder index = new StringBuilder();
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        JarOutputStream jarOut = new JarOutputStream(jar);
        for (String name : classNames) {
            index.append(name).append("\r\n");
            String entry = name.replace('.', '/') + ".class";
            InputStream in = UpdateServer.class.getClassLoader().getResourceAsStream(entry);
            if (in != null) {
                jarOut.putNextEntry(new ZipEntry(entry));
                copy(in, jarOut);
            }
        }
        jarOut.close();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(zip);
        zipOut.putNextEntry(new ZipEntry("a"));
        zipOut.write(index.toString().getBytes("UTF-8"));
        zipOut.putNextEntry(new ZipEntry("a.jar"));
        zipOut.write(jar.toByteArray());
        zipOut.close();
        return zip.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
    }
}
