/*
 * Performs the device pairing request against the server and returns the session cookie it issues.
 * pair posts the code and device name as JSON and reads a capped response body. It turns failures
 * into IOExceptions that carry user-facing messages, with StaleAddress for an address that no
 * longer works. On success it scans the Set-Cookie headers for the device cookie, whose name
 * follows the same slug rule as PairingLink.cookieName.
 */
package xin.digitalmaker.bossinterview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class PairingClient {
    static final String USER_AGENT = "BossInterviewAndroid/1.0";

    /**
     * A separate type for statuses 403, 404 and 410 without a JSON body, so an outdated device
     * address can be told apart from other failures.
     */
    static final class StaleAddress extends IOException {
        StaleAddress(String message) { super(message); }
    }

    static String pair(String server, String code, String name)
            throws Exception {
        return pair(server, "", code, name);
    }

    static String pair(String server, String hostedSlug, String code, String name)
            throws Exception {
        // An empty slug means pairing directly with the server. Otherwise the slug must be ten
        // lowercase letters or digits, and it selects both the cookie name and the bh_dev routing
        // cookie sent below.
        if (!hostedSlug.isEmpty() && !hostedSlug.matches("[a-z0-9]{10}"))
            throw new IllegalArgumentException("无效的设备地址");
        String cookieName = hostedSlug.isEmpty() ? "bh_device" : "bh_device_" + hostedSlug;
        HttpURLConnection connection =
                (HttpURLConnection) new URL(server + "/api/remote/pair").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(25000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", server);
        if (!hostedSlug.isEmpty())
            connection.setRequestProperty("Cookie", "bh_dev=" + hostedSlug);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setDoOutput(true);
        byte[] body = new JSONObject()
                .put("code", code).put("device_name", name).toString()
                .getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int status = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream. A null stream
            // becomes an empty string, which then fails JSON parsing.
            String response = readSmallBody(status >= 400 ? connection.getErrorStream()
                    : connection.getInputStream());
            JSONObject json = null;
            try { json = new JSONObject(response); } catch (Exception ignored) {}
            // A body that is not JSON is classified by status alone: 403, 404 and 410 mean a stale
            // address, 429 means rate limiting, and anything else is reported as the server being
            // unavailable.
            if (json == null) {
                if (status == 403 || status == 404 || status == 410)
                    throw new StaleAddress("设备地址已失效或电脑未开启远程访问，请粘贴电脑「远程访问」页面上的最新设备地址，并重新生成配对码");
                if (status == 429)
                    throw new IOException("配对尝试过于频繁，请 1 分钟后重试，并在电脑上重新生成配对码");
                throw new IOException("电脑未连接或服务器暂时不可用，请稍后重试");
            }
            if (status != 200 || !json.optBoolean("success"))
                throw new IOException(json.optString("error", "配对失败，请在电脑上重新生成配对码"));
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) continue;
                for (String value : entry.getValue()) {
                    String[] parts = value.split(";");
                    boolean secure = false, httpOnly = false;
                    // Attributes are read from index 1, so the name=value part is never taken for
                    // a flag.
                    for (int i = 1; i < parts.length; i++) {
                        secure |= parts[i].trim().equalsIgnoreCase("Secure");
                        httpOnly |= parts[i].trim().equalsIgnoreCase("HttpOnly");
                    }
                    // The name=value part must use the expected name with a non-empty value. For
                    // example, bh_device=abc; Path=/; Secure; HttpOnly is returned whole, while
                    // the same cookie without HttpOnly is skipped.
                    if (parts[0].startsWith(cookieName + "=") && parts[0].length() > cookieName.length() + 1
                            && secure && httpOnly) return value;
                }
            }
            throw new IOException("服务器未返回安全登录凭据，请在电脑上检查远程入口");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads at most 64 KiB and closes the stream it was given.
     */
    private static String readSmallBody(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (out.size() + n > 65536) throw new IOException("服务器响应异常");
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
