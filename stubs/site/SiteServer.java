/*
 * Stand-in for the site's server (https://portal.example, https://shop.example), which can't be had
 * here. It serves HTTPS on 127.0.0.1:443 with the keystore that the build makes (the one the
 * javax.net.ssl.trustStore setting names); the jdk.net.hosts.file setting points both names here.
 *   POST /member/app_auto_login  {"status":"ok"} and a new session cookie for a member's authkey,
 *                                {"status":"fail"} for any other; keeps mb_app_token when is_upd_token is "Y".
 *   GET  any other path          the file of that name in the folder it was started with, or 404.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {

    private static SiteServer instance = null;

    /** Member authkey -> the app token kept for it. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private volatile File folder;

    /** Starts the server once per JVM; a later call gives it this folder and these members. */
    public static synchronized SiteServer start(File folder, String... memberAuthKeys) throws Exception {
        if (instance == null) instance = new SiteServer();
        instance.folder = folder;
        instance.tokens.clear();
        for (String key : memberAuthKeys) instance.tokens.put(key, "");
        return instance;
    }

    public String token(String authKey) {
        return tokens.get(authKey);
    }

    private SiteServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(keys.getKeyManagers(), null, null);
        // The JDK's TLS sets itself up on its first engine, and can't with Robolectric's Conscrypt
        // ahead of it, so that first engine is made with Conscrypt out of the way.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        ctx.createSSLEngine();
        if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/member/app_auto_login") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String authKey = form.getOrDefault("authkey", "");
            boolean member = tokens.containsKey(authKey);
            if (member && "Y".equals(form.get("is_upd_token"))) tokens.put(authKey, form.getOrDefault("mb_app_token", ""));
            if (member) exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
            send(exchange, 200, ("{\"status\":\"" + (member ? "ok" : "fail") + "\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, new File(path).getName());
        if (!exchange.getRequestMethod().equals("GET") || !file.isFile()) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
