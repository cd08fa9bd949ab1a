/*
 * Checks the rules that need no screen: which addresses and scanned links PairingLink accepts and
 * how it normalizes them, session detection from cookie strings, AppUpdate's version ordering,
 * which offers it accepts and when they are mandatory, and matching a file against the offered
 * hash. PairingClient is run against a local HttpServer that replies with a chosen status, body
 * and cookie, to show how replies map to a cookie or an exception.
 */
package xin.digitalmaker.bossinterview;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** The rules under the jobs: links, updates and pairing replies. */
public class RulesTest {
    private static final String SERVER = "https://localhost:8687", RELAY = "https://relay.example/d/";

    @Test
    public void addressesAndLinks() {
        // Upper-case host, explicit port 443 and a trailing slash all normalize away.
        assertEquals(RELAY + "abcdefghij", PairingLink.forAddress("https://RELAY.example:443/d/abcdefghij/", SERVER).address());
        // Rejected: plain http, another port, user info, an upper-case slug, a query, an extra
        // path.
        for (String bad : new String[] { "http://relay.example/d/abcdefghij", "https://relay.example:8443/d/abcdefghij",
                "https://u@relay.example/d/abcdefghij", RELAY + "ABCDEFGHIJ", SERVER + "/?a=1", SERVER + "/x" })
            assertThrows(bad, IllegalArgumentException.class, () -> PairingLink.forAddress(bad, SERVER));
        // %2D decodes to a dash, which is dropped, and the letters are upper-cased to ABCDEFGH.
        assertEquals("ABCDEFGH", PairingLink.parse(RELAY + "abcdefghij#code=abcd%2Defgh", SERVER).code);
        assertEquals(SERVER, PairingLink.parse(SERVER + "/pair#code=23456789", SERVER).address());
        // Rejected: no fragment, a query, a path other than /pair, a trailing "&", and a code
        // containing 1.
        for (String bad : new String[] { SERVER + "/pair", SERVER + "/pair?x=1#code=ABCDEFGH", SERVER + "/#code=ABCDEFGH",
                SERVER + "/pair#code=ABCDEFGH&", SERVER + "/pair#code=ABCD-EFG1" })
            assertThrows(bad, IllegalArgumentException.class, () -> PairingLink.parse(bad, SERVER));
        PairingLink link = PairingLink.forAddress(RELAY + "abcdefghij", SERVER);
        // A relay link needs a non-empty bh_device_<slug> cookie; a plain bh_device cookie doesn't
        // count.
        assertTrue(link.hasSession("bh_dev=abcdefghij; bh_device_abcdefghij=x"));
        assertFalse(link.hasSession("bh_device_abcdefghij=; bh_device=x"));
    }

    @Test
    public void updateRules() throws Exception {
        // Parts compare as numbers (10 > 9), and a missing part counts as zero.
        assertTrue(AppUpdate.compareVersions("1.10", "1.9") > 0);
        assertEquals(0, AppUpdate.compareVersions("1.5", "1.5.0"));
        String sha = "b94d27b9934d3e08a52e52d7da7dabfac484efe37a5380ee9088f7ace2efcde9"; // "hello world"
        String offer = new JSONObject().put("update", true).put("version", "1.6").put("size", 11)
                .put("url", AppUpdate.DOWNLOAD_PREFIX + "a.apk").put("sha256", sha).toString();
        assertFalse(AppUpdate.parse(new JSONObject(offer), "1.5.4").mandatory);
        // A min_version above the running version makes the update mandatory, as an explicit flag
        // does.
        assertTrue(AppUpdate.parse(new JSONObject(offer).put("min_version", "1.5.5"), "1.5.4").mandatory);
        assertTrue(AppUpdate.parse(new JSONObject(offer).put("mandatory", true), "1.5.4").mandatory);
        // Each change alone makes parse return null: no update, the same version, a non-numeric
        // version, a URL off DOWNLOAD_PREFIX, a non-apk file, an upper-case hash, zero size.
        for (Object[] bad : new Object[][] { { "update", false }, { "version", "1.5.4" }, { "version", "1.x" },
                { "url", "https://other.example/a.apk" }, { "url", AppUpdate.DOWNLOAD_PREFIX + "a.zip" },
                { "sha256", sha.toUpperCase() }, { "size", 0 } })
            assertNull(bad[0] + "", AppUpdate.parse(new JSONObject(offer).put((String) bad[0], bad[1]), "1.5.4"));
        File file = File.createTempFile("update", ".apk");
        // Only the exact bytes match; one changed letter or one extra byte fails.
        for (String content : new String[] { "hello World", "hello world!", "hello world" }) {
            Files.write(file.toPath(), content.getBytes());
            assertEquals(content, content.equals("hello world"), AppUpdate.parse(new JSONObject(offer), "1.5.4").matches(file));
        }
    }

    // Pairs against a server on this machine that answers with this status, body and cookie.
    private static String pair(String slug, int status, String body, String cookie) throws Exception {
        // Port 0 takes a free port, so tests don't clash over a fixed one.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            if (cookie != null) exchange.getResponseHeaders().add("Set-Cookie", cookie);
            // Length -1 sends no body at all when the body is empty.
            exchange.sendResponseHeaders(status, body.isEmpty() ? -1 : body.getBytes().length);
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        try {
            return PairingClient.pair("http://localhost:" + server.getAddress().getPort(), slug, "ABCDEFGH", "手机");
        } finally {
            // Stopped in finally, so a pairing that throws still frees the server.
            server.stop(0);
        }
    }

    @Test
    public void pairingReplies() throws Exception {
        String ok = "{\"success\":true}";
        // With an empty body, 403, 404 and 410 all report a stale address.
        for (int status : new int[] { 403, 404, 410 })
            assertThrows(PairingClient.StaleAddress.class, () -> pair("", status, "", null));
        assertTrue(assertThrows(IOException.class, () -> pair("", 429, "", null)).getMessage().startsWith("配对尝试过于频繁"));
        assertTrue(assertThrows(IOException.class, () -> pair("", 502, "", null)).getMessage().startsWith("电脑未连接"));
        // An "error" field in the body becomes the exception's message.
        assertEquals("错", assertThrows(IOException.class, () -> pair("", 403, "{\"error\":\"错\"}", null)).getMessage());
        assertEquals("bh_device_abcdefghij=v;HttpOnly;Secure", pair("abcdefghij", 200, ok, "bh_device_abcdefghij=v;HttpOnly;Secure"));
        // Rejected: a cookie without HttpOnly or Secure, an empty value, or a per-device name when
        // no slug was given.
        for (String cookie : new String[] { "bh_device=v; Secure", "bh_device=v; HttpOnly", "bh_device=; Secure; HttpOnly",
                "bh_device_abcdefghij=v; Secure; HttpOnly" })
            assertThrows(cookie, IOException.class, () -> pair("", 200, ok, cookie));
        // An upper-case slug gives IllegalArgumentException rather than an IOException.
        assertThrows(IllegalArgumentException.class, () -> pair("ABCDEFGHIJ", 200, ok, null));
    }
}
