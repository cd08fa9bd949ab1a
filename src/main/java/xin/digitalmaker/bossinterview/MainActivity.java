/*
 * Starts on one of two screens: the paired address in a JavaScript-enabled WebView when the cookie
 * store already holds a session for it, or a pairing screen built in code. Pairing input comes
 * from a QR scanner app's result or a typed address and code, and is parsed into a PairingLink.
 * PairingClient then runs on the single background executor, and the cookies, saved address and
 * current link are set afterwards on the UI thread. Page scripts reach the activity through
 * AppBridge, which is given suppliers and callbacks rather than values. Each onCreate also queues
 * an update check, which can lead to a download, a hash check and a hand-off to the package
 * installer.
 */
package xin.digitalmaker.bossinterview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The start: the paired address in a WebView, else the pairing screen. Views are built in code. */
public final class MainActivity extends Activity {
    /**
     * Request code that onActivityResult matches, so results of other activities are ignored.
     */
    static final int SCAN_REQUEST = 1;
    /**
     * Preference key for the paired address; it is removed when the server reports that the
     * address is stale.
     */
    private static final String ADDRESS = "address";

    // Network work runs here, one task at a time, off the UI thread.
    final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the bridge may read it off the UI thread while pair replaces it on the UI
     * thread.
     */
    private volatile PairingLink link;
    /**
     * Set only once a page has finished loading, so before any page finishes the bridge sees null
     * here.
     */
    private volatile String publishedUrl;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With nothing saved, the build's SERVER_URL is used as the address.
        link = PairingLink.forAddress(prefs().getString(ADDRESS, BuildConfig.SERVER_URL), BuildConfig.SERVER_URL);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Records every finished URL, including pages outside the paired server, so the
                // bridge can compare it with the live URL.
                publishedUrl = url;
            }
        });
        // The server is read from the current link, which pairing may replace.
        webView.addJavascriptInterface(new AppBridge(() -> link.serverUrl, BuildConfig.VERSION_NAME,
                () -> publishedUrl, webView::getUrl, this::runOnUiThread, this::scan, this::enterCode,
                webView::reload, this::help), "AppBridge");
        // A session is judged from the cookies stored for the link's address, for example a
        // bh_device cookie on the default server.
        if (link.hasSession(CookieManager.getInstance().getCookie(link.address()))) showPage();
        else showPairing();
        // Queued after the screen is chosen, so an update dialog appears over whichever screen is
        // showing.
        background.execute(this::checkUpdate);
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("pairing", MODE_PRIVATE);
    }

    /**
     * Reuses the single WebView, so the bridge registered in onCreate stays attached after
     * pairing.
     */
    private void showPage() {
        setContentView(webView);
        webView.loadUrl(link.address());
    }

    private void showPairing() {
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.ic_brand_mark);
        TextView text = new TextView(this);
        text.setText("与电脑「远程访问」配对");
        // These buttons call the same scan and enterCode methods that the bridge exposes to pages.
        setContentView(column(mark, text, button("扫码配对", this::scan), button("输入配对码", this::enterCode)));
    }

    private LinearLayout column(View... views) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        for (View view : views) column.addView(view);
        return column;
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private void show(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("确定", null).show();
    }

    /**
     * Asks any installed app that handles the ZXing SCAN action for a QR code; the answer returns
     * through onActivityResult.
     */
    private void scan() {
        try {
            startActivityForResult(new Intent("com.google.zxing.client.android.SCAN")
                    .putExtra("SCAN_MODE", "QR_CODE_MODE"), SCAN_REQUEST);
        } catch (ActivityNotFoundException e) {
            show("未找到扫码应用，请输入配对码");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan, a foreign request code or a missing intent is dropped silently.
        if (requestCode != SCAN_REQUEST || resultCode != RESULT_OK || data == null) return;
        try {
            // The scanned link must carry its code, e.g. ".../d/abcdefghij#code=abcd%2Defgh" gives
            // code ABCDEFGH; a bad link throws with a message for the user.
            PairingLink scanned = PairingLink.parse(data.getStringExtra("SCAN_RESULT"), BuildConfig.SERVER_URL);
            pair(scanned, scanned.code);
        } catch (IllegalArgumentException e) {
            show(e.getMessage());
        }
    }

    private void enterCode() {
        EditText address = new EditText(this), code = new EditText(this);
        // The current address is filled in, so the user usually types only the code.
        address.setText(link.address());
        address.setHint("设备地址");
        code.setHint("8 位配对码");
        new AlertDialog.Builder(this).setTitle("输入配对码").setView(column(address, code))
                .setPositiveButton("配对", (dialog, which) -> {
                    try {
                        pair(PairingLink.forAddress(address.getText().toString(), BuildConfig.SERVER_URL),
                                PairingLink.normalizeCode(code.getText().toString()));
                    } catch (IllegalArgumentException e) {
                        show(e.getMessage());
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Takes the device name on the UI thread before the network call goes to the background. Every
     * view, cookie and preference change is posted back to the UI thread, and success ends in
     * showPage on the new link.
     */
    private void pair(PairingLink target, String code) {
        String name = getString(R.string.default_device_name);
        background.execute(() -> {
            try {
                String cookie = PairingClient.pair(target.serverUrl, target.deviceSlug, code, name);
                runOnUiThread(() -> {
                    CookieManager cookies = CookieManager.getInstance();
                    cookies.setCookie(target.serverUrl, cookie);
                    // The relay routes by bh_dev to the paired device.
                    if (!target.deviceSlug.isEmpty())
                        cookies.setCookie(PairingLink.HOSTED_SERVER, target.routingCookie());
                    // Saved before the link is switched, so the next launch also opens the newly
                    // paired address.
                    prefs().edit().putString(ADDRESS, target.address()).apply();
                    link = target;
                    showPage();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // Forgetting the address makes the next launch fall back to the build's
                    // SERVER_URL.
                    if (e instanceof PairingClient.StaleAddress) prefs().edit().remove(ADDRESS).apply();
                    show(e.getMessage());
                });
            }
        });
    }

    private void help() {
        show("配对码和设备地址显示在电脑「远程访问」页面上");
    }

    private void checkUpdate() {
        try {
            AppUpdate update = AppUpdate.check(BuildConfig.UPDATE_API, BuildConfig.VERSION_NAME);
            if (update != null) runOnUiThread(() -> offer(update));
        } catch (Exception ignored) {
            // Without update information the app goes on as it is.
        }
    }

    /**
     * A mandatory update has no "later" button and can't be cancelled with back or an outside tap.
     */
    private void offer(AppUpdate update) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("发现新版本 " + update.version)
                .setMessage(update.notes).setCancelable(!update.mandatory)
                .setPositiveButton("立即更新", (d, which) -> background.execute(() -> download(update)));
        if (!update.mandatory) dialog.setNegativeButton("稍后", null);
        dialog.show();
    }

    /**
     * Downloads into cache/updates/ in 64 KiB chunks, overwriting any earlier file with the same
     * name. It checks the file against the offer before installing and deletes it on mismatch. Any
     * exception shows the same failure message.
     */
    private void download(AppUpdate update) {
        try {
            File file = new File(getCacheDir(), "updates/" + update.fileName());
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(update.url).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            }
            if (!update.matches(file)) {
                file.delete();
                runOnUiThread(() -> show("安装包校验失败，请稍后重试"));
                return;
            }
            // The file must lie under a root configured for this authority, otherwise
            // getUriForFile throws and the generic failure message is shown.
            Uri uri = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".fileprovider", file);
            // The read grant lets the installer open the content URI without access to the app's
            // cache directory.
            runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
        } catch (Exception e) {
            runOnUiThread(() -> show("下载更新失败，请稍后重试"));
        }
    }
}
