/*
 * Parses and checks pairing inputs: a typed device address, a scanned pairing link or an
 * 8-character code. An instance holds the normalized code, the server URL and an optional
 * ten-character device slug, from which the address, cookie names and session check are derived.
 * Every URL check goes through sameOrigin, which isServerUrl also exposes to AppBridge.
 */
package xin.digitalmaker.bossinterview;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class PairingLink {
    public static final String HOSTED_SERVER = "https://relay.example";

    public final String code, serverUrl, deviceSlug;

    private PairingLink(String code, String serverUrl, String deviceSlug) {
        this.code = code;
        this.serverUrl = serverUrl;
        this.deviceSlug = deviceSlug;
    }

    public String address() {
        // With slug abcdefghij, this yields the server URL followed by /d/abcdefghij. Without a
        // slug it yields just the server URL.
        return serverUrl + (deviceSlug.isEmpty() ? "" : "/d/" + deviceSlug);
    }

    public String cookieName() {
        return deviceSlug.isEmpty() ? "bh_device" : "bh_device_" + deviceSlug;
    }

    public String routingCookie() {
        // A Max-Age of 31536000 seconds keeps the routing cookie for 365 days.
        return "bh_dev=" + deviceSlug
                + "; Path=/; Max-Age=31536000; Secure; HttpOnly; SameSite=Lax";
    }

    public boolean hasSession(String cookies) {
        if (cookies == null) return false;
        for (String item : cookies.split(";")) {
            item = item.trim();
            // A matching name with an empty value, such as bh_device=, does not count as a
            // session.
            if (item.startsWith(cookieName() + "=")
                    && item.length() > cookieName().length() + 1) return true;
        }
        return false;
    }

    public static PairingLink forAddress(String value, String compiledServer) {
        try {
            URI uri = new URI(value.trim());
            // Every failure, including this one and URI syntax errors, is caught below and
            // replaced by a single message.
            if (uri.getRawQuery() != null || uri.getRawFragment() != null)
                throw new IllegalArgumentException();
            String path = uri.getRawPath();
            if (sameOrigin(uri, new URI(HOSTED_SERVER))
                    && path.matches("/d/[a-z0-9]{10}/?"))
                return new PairingLink("", HOSTED_SERVER, path.substring(3, 13));
            if (sameOrigin(uri, new URI(compiledServer))
                    && (path.isEmpty() || path.equals("/")))
                return new PairingLink("", compiledServer, "");
        } catch (Exception ignored) {}
        throw new IllegalArgumentException("请填写电脑「远程访问」显示的完整设备地址，或扫描配对二维码");
    }

    public static String normalizeCode(String raw) {
        String code = raw.trim().toUpperCase(Locale.ROOT);
        // The alphabet omits I, O, 0 and 1. For example, abcd-efgh becomes ABCDEFGH.
        if (!code.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}-?[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}"))
            throw new IllegalArgumentException("请输入电脑上显示的 8 位配对码");
        return code.replace("-", "");
    }

    public static PairingLink parse(String value, String compiledServer) {
        try {
            URI uri = new URI(value.trim());
            // Unlike forAddress, a link must carry a fragment, because the code is in the
            // fragment.
            if (uri.getRawQuery() != null || uri.getRawFragment() == null)
                throw new IllegalArgumentException();
            PairingLink address;
            if (sameOrigin(uri, new URI(compiledServer)) && "/pair".equals(uri.getRawPath()))
                address = forAddress(compiledServer, compiledServer);
            else {
                // Other links are checked as addresses after the fragment is cut off, and they
                // must name a device slug. A bare server root with a code is therefore rejected.
                address = forAddress(value.trim().substring(0, value.trim().indexOf('#')), compiledServer);
                if (address.deviceSlug.isEmpty()) throw new IllegalArgumentException();
            }
            // Splitting with limit -1 keeps trailing empty fields, so code=ABCDEFGH& yields two
            // entries and fails the check below.
            String[] parameters = uri.getRawFragment().split("&", -1);
            // Only a single "code=" parameter is accepted in the fragment.
            if (parameters.length != 1 || !parameters[0].startsWith("code="))
                throw new IllegalArgumentException();
            String code = URLDecoder.decode(parameters[0].substring("code=".length()), StandardCharsets.UTF_8.name());
            return new PairingLink(normalizeCode(code), address.serverUrl, address.deviceSlug);
        } catch (Exception ignored) {
            throw new IllegalArgumentException("请扫描电脑面试老板「远程访问」生成的配对二维码");
        }
    }

    public static boolean isServerUrl(String url, String compiledServer) {
        try { return sameOrigin(new URI(url), new URI(compiledServer)); }
        catch (Exception ignored) { return false; }
    }

    private static boolean sameOrigin(URI uri, URI server) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && "https".equalsIgnoreCase(server.getScheme())
                && uri.getHost() != null
                && uri.getHost().equalsIgnoreCase(server.getHost())
                && uri.getRawUserInfo() == null
                && effectivePort(uri) == effectivePort(server);
    }

    private static int effectivePort(URI uri) {
        // An omitted port counts as 443, so an explicit :443 and no port compare equal.
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }
}
