/*
 * Stand-in of the operator's back-end (outside the project): one JDK HttpServer on 127.0.0.1, ports 80 and 8081,
 * answering every endpoint the app calls from in-memory state seeded from stubs/server/seed.json.
 * The code's host names point here through stubs/hosts (-Djdk.net.hosts.file).
 * Requests to /ability/... must carry `sign`, checked with the rule of ToolUtil.getSign.
 * Sign-in can't be had here: a courier of the data file signs in with the password the file gives him.
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class BackendServer {
    public static final String SEED = "stubs/server/seed.json";
    private static BackendServer instance;

    public final Gson gson = new Gson();
    public State state;
    private final Map<String, Endpoint> endpoints = new HashMap<>();

    /** One endpoint: the answer is written as JSON. */
    public interface Endpoint {
        Object answer(Call call) throws Exception;
    }

    /** A request: form fields (or multipart fields) and uploaded files. */
    public static final class Call {
        public final String path;
        public final Map<String, String> params = new TreeMap<>();
        public final Map<String, List<byte[]>> files = new HashMap<>();

        Call(String path) {
            this.path = path;
        }

        public String get(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }
    }

    /** Starts the server once per JVM, with the state seeded from the data file. */
    public static synchronized BackendServer start() throws IOException {
        if (instance == null) {
            BackendServer server = new BackendServer();
            server.reset();
            Accounts.register(server);
            Home.register(server);
            Orders.register(server);
            Cards.register(server);
            Kdxg.register(server);
            for (int port : new int[]{80, 8081}) {
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
                http.createContext("/", server::handle);
                http.start();
            }
            instance = server;
        }
        return instance;
    }

    /** Seeds the state anew from the data file. */
    public synchronized void reset() throws IOException {
        state = gson.fromJson(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8), State.class);
    }

    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    public static Map<String, Object> answer(String code, String msg) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        return map;
    }

    public static Map<String, Object> ok(Object data) {
        Map<String, Object> map = answer("0000", "成功");
        map.put("data", data);
        return map;
    }

    /** The rule of ToolUtil.getSign: non-empty fields in key order as k=v&, then key=..., MD5, upper case. */
    public static String sign(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (!entry.getKey().equals("sign") && !entry.getValue().isEmpty()) {
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
        }
        sb.append("key=YOUR_SIGN_KEY");
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b & 255));
        }
        return hex.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object result;
        int status = 200;
        try {
            Call call = read(exchange);
            Endpoint endpoint = endpoints.get(call.path);
            if (endpoint == null) {
                status = 404;
                result = answer("404", "no such endpoint " + call.path);
            } else if (call.path.startsWith("/ability/") && !sign(call.params).equals(call.params.get("sign"))) {
                result = answer("9001", "签名错误");
            } else {
                synchronized (this) {
                    result = endpoint.answer(call);
                }
            }
        } catch (Exception e) {
            status = 500;
            result = answer("500", String.valueOf(e));
        }
        byte[] body = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Call read(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange.getRequestURI().getPath());
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundary = type.indexOf("boundary=");
        if (boundary < 0) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    call.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return call;
        }
        byte[] delimiter = ("--" + type.substring(boundary + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = headers.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                call.files.computeIfAbsent(name, k -> new ArrayList<>()).add(content);
            } else {
                call.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        return call;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
