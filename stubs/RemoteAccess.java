/*
 * Stand-in for the PC program's remote-access server (https://localhost:8687) and the relay
 * (https://relay.example, port 443). Run: java stubs/RemoteAccess.java [APK VERSION [MIN_VERSION|mandatory]]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.module.ModuleDescriptor.Version;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RemoteAccess {
    static final String LOWER = "abcdefghijklmnopqrstuvwxyz0123456789";
    static final String slug = random(LOWER, 10);
    static String code = random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 8);
    static String[] args;

    static String random(String alphabet, int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) s.append(alphabet.charAt(new SecureRandom().nextInt(alphabet.length())));
        return s.toString();
    }

    public static void main(String[] arguments) throws Exception {
        args = arguments;
        KeyStore key = KeyStore.getInstance("PKCS12");
        key.load(new FileInputStream("stubs/relay.p12"), "standin".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(key, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        for (int port : new int[] { 8687, 443 }) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", exchange -> {
                try { handle(exchange, port == 443); } catch (Exception e) { e.printStackTrace(); }
                exchange.close();
            });
            server.start();
        }
        String pair = "#code=" + code.substring(0, 4) + "-" + code.substring(4);
        System.out.println("https://localhost:8687/pair" + pair);
        System.out.println("https://relay.example/d/" + slug);
        System.out.println("https://relay.example/d/" + slug + pair);
    }

    static synchronized void handle(HttpExchange exchange, boolean relay) throws Exception {
        String path = exchange.getRequestURI().getPath();
        File apk = new File(args.length > 0 ? args[0] : "none.apk");
        boolean known = !relay || ("bh_dev=" + slug).equals(exchange.getRequestHeaders().getFirst("Cookie"));
        if (path.equals("/api/remote/pair") && known) {
            if (code == null || !new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    .matches("(?s).*\"code\"\\s*:\\s*\"" + code + "\".*")) {
                send(exchange, 403, "{\"success\":false,\"error\":\"配对码错误或已失效，请在电脑上重新生成配对码\"}");
            } else {
                code = null;
                exchange.getResponseHeaders().add("Set-Cookie", (relay ? "bh_device_" + slug : "bh_device") + "="
                        + random(LOWER, 32) + "; Path=/; Secure; HttpOnly");
                send(exchange, 200, "{\"success\":true}");
            }
        } else if (relay && path.equals("/v1/client/update/public")) {
            String current = exchange.getRequestURI().getQuery().replaceAll(".*version=([^&]*).*", "$1");
            if (args.length < 2 || Version.parse(args[1]).compareTo(Version.parse(current)) <= 0) {
                send(exchange, 200, "{\"update\":false}");
                return;
            }
            StringBuilder sha256 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())))
                sha256.append(String.format("%02x", b));
            String min = args.length > 2 && !args[2].equals("mandatory") ? args[2] : "";
            send(exchange, 200, "{\"update\":true,\"version\":\"" + args[1] + "\",\"url\":\"https://relay.example/downloads/"
                    + apk.getName() + "\",\"sha256\":\"" + sha256 + "\",\"size\":" + apk.length() + ",\"notes\":\"新版本 "
                    + args[1] + "\",\"min_version\":\"" + min + "\",\"mandatory\":" + (args.length > 2 && min.isEmpty()) + "}");
        } else if (relay && path.equals("/downloads/" + apk.getName()) && apk.isFile()) {
            exchange.sendResponseHeaders(200, apk.length());
            Files.copy(apk.toPath(), exchange.getResponseBody());
        } else if (path.equals(relay ? "/d/" + slug : "/")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            send(exchange, 200, "<!doctype html><p id=v></p><script>v.textContent = 'App ' + AppBridge.version();"
                    + "for (let a of ['scan', 'enterCode', 'reload', 'help']) document.body.innerHTML += "
                    + "`<button onclick=AppBridge.${a}()>${a}</button>`</script>");
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    static void send(HttpExchange exchange, int status, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().putIfAbsent("Content-Type", java.util.List.of("application/json"));
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
