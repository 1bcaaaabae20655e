/*
 * Stand-in for the SDK's backend, which can't be had here: a small working replacement written from
 * the SDK's callers (ClientAuthHandler, SubscriberManager, ExceptionReporter).
 * - GET /app/app_<key>.dat: for a key it was given, {"pid": "<pid>"} encrypted as AesCipher.decrypt
 *   expects it (AES/CBC/PKCS5Padding, a fresh IV each time, base64(ciphertext):base64(iv)); 404 else.
 * - POST /app (install events) and POST /aerr (error reports): prints what it received, one line
 *   each, and answers 200.
 * Run it by itself with `java stubs/BackendStub.java PORT KEY=PID ...`; tests start it in-process.
 * Point the SDK at it with the system property indixital.endpoint=http://127.0.0.1:PORT.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BackendStub {
    /** The key that AesCipher decrypts with: its literal's first 16 characters. */
    private static final byte[] AES_KEY = "AES_KEY_PLACEHOLDER".substring(0, 16).getBytes(StandardCharsets.ISO_8859_1);

    private final HttpServer server;
    private final Map<String, String> pids;
    /** Every event and error report received, as the line it printed. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public BackendStub(int port, Map<String, String> pids) throws IOException {
        this.pids = pids;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        String body = "not found";
        try {
            if (method.equals("GET") && path.startsWith("/app/app_") && path.endsWith(".dat")) {
                String pid = pids.get(path.substring("/app/app_".length(), path.length() - ".dat".length()));
                if (pid != null) {
                    status = 200;
                    body = encrypt("{\"pid\": \"" + pid + "\"}");
                } else {
                    body = "unknown key";
                }
            } else if (method.equals("POST") && (path.equals("/app") || path.equals("/aerr"))) {
                String line = "POST " + path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                received.add(line);
                System.out.println(line);
                status = 200;
                body = "{\"status\": \"ok\"}";
            }
        } catch (GeneralSecurityException e) {
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String encrypt(String plain) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(iv));
        Base64.Encoder base64 = Base64.getEncoder();
        return base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))) + ":" + base64.encodeToString(iv);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> pids = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] keyAndPid = args[i].split("=", 2);
            pids.put(keyAndPid[0], keyAndPid[1]);
        }
        BackendStub stub = new BackendStub(Integer.parseInt(args[0]), pids);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + stub.port() + " for keys " + pids.keySet());
    }
}
