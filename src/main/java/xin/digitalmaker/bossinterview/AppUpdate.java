/*
 * Fetches and validates app update metadata, then verifies a downloaded package against it. check
 * requests the endpoint with the current version, reads at most 64 KiB of JSON and hands it to
 * parse. parse returns null unless the offered version is newer and the URL, hash and size pass
 * strict checks. The resulting immutable instance then drives matches, which compares a file's
 * length and SHA-256 with the announced values, and fileName.
 */
package xin.digitalmaker.bossinterview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

final class AppUpdate {

    /**
     * parse accepts only download URLs that begin with this prefix and end in .apk.
     */
    static final String DOWNLOAD_PREFIX = "https://relay.example/downloads/";

    final String version;
    final String url;
    final String sha256;
    final long size;
    final String notes;
    final boolean mandatory;

    private AppUpdate(String version, String url, String sha256, long size, String notes, boolean mandatory) {
        this.version = version;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
        this.notes = notes;
        this.mandatory = mandatory;
    }

    /**
     * Compares numerically part by part, padding the shorter version with zeros: 1.5 equals 1.5.0,
     * and 1.10 is greater than 1.9. Malformed input becomes [-1], so it sorts below every
     * well-formed version.
     */
    static int compareVersions(String a, String b) {
        int[] pa = parts(a), pb = parts(b);
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? pa[i] : 0, y = i < pb.length ? pb[i] : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static int[] parts(String v) {
        if (v == null || !v.matches("\\d{1,6}(\\.\\d{1,6}){0,3}")) return new int[] { -1 };
        String[] p = v.split("\\.");
        int[] r = new int[p.length];
        for (int i = 0; i < p.length; i++) r[i] = Integer.parseInt(p[i]);
        return r;
    }

    static boolean isMandatory(String current, String minimum) {
        // A null or empty minimum never forces the update.
        return minimum != null && !minimum.isEmpty() && compareVersions(current, minimum) < 0;
    }

    static AppUpdate parse(JSONObject json, String current) {
        if (!json.optBoolean("update")) return null;
        String version = json.optString("version"), url = json.optString("url");
        String sha256 = json.optString("sha256");
        long size = json.optLong("size", -1);
        // A malformed version parses to [-1] and can never compare greater than the current
        // version. Every returned update therefore has one to four dot-separated digit groups,
        // which keeps fileName to digits and dots.
        if (compareVersions(version, current) <= 0 || !url.startsWith(DOWNLOAD_PREFIX)
                || !url.endsWith(".apk") || !sha256.matches("[0-9a-f]{64}") || size <= 0) return null;
        boolean mandatory = json.optBoolean("mandatory")
                || isMandatory(current, json.optString("min_version"));
        return new AppUpdate(version, url, sha256, size, json.optString("notes"), mandatory);
    }

    static AppUpdate check(String endpoint, String currentVersion) throws Exception {
        URL url = new URL(endpoint + "?platform=android&version="
                + URLEncoder.encode(currentVersion, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so only the endpoint's own response is read. Any status
        // other than 200 yields null.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", PairingClient.USER_AGENT);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (out.size() + n > 65536) throw new IOException("更新信息过大");
                    out.write(buffer, 0, n);
                }
                return parse(new JSONObject(out.toString(StandardCharsets.UTF_8.name())), currentVersion);
            }
        } finally {
            connection.disconnect();
        }
    }

    boolean matches(File file) throws Exception {
        // The length check rejects a wrong-sized file before any hashing. The lowercase hex built
        // below matches the [0-9a-f]{64} form that parse requires.
        if (!file.isFile() || file.length() != size) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString().equals(sha256);
    }

    String fileName() {
        return "BossInterview-" + version + ".apk";
    }
}
