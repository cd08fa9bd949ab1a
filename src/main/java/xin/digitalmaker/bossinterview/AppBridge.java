/*
 * Exposes a small set of methods to page JavaScript in a WebView: a version query and four actions
 * (scan, enter code, reload, help). Each call first checks, through PairingLink.isServerUrl, that
 * the relevant URLs share the configured server's HTTPS origin. version answers directly. The
 * actions are handed to the dispatch consumer, and they check both the published and the current
 * page URL before running.
 */
package xin.digitalmaker.bossinterview;

import android.webkit.JavascriptInterface;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class AppBridge {

    private final Supplier<String> server;
    private final String appVersion;
    private final Supplier<String> publishedUrl;
    private final Supplier<String> currentUrl;
    private final Consumer<Runnable> dispatch;
    private final Runnable scanAction;
    private final Runnable codeAction;
    private final Runnable reloadAction;
    private final Runnable helpAction;

    AppBridge(String server, String appVersion, Supplier<String> publishedUrl, Supplier<String> currentUrl,
            Consumer<Runnable> dispatch, Runnable scanAction, Runnable codeAction, Runnable reloadAction,
            Runnable helpAction) {
        // Wraps a fixed server string in a constant supplier, so both constructors share one
        // initialization path.
        this(() -> server, appVersion, publishedUrl, currentUrl, dispatch, scanAction, codeAction, reloadAction,
                helpAction);
    }

    AppBridge(Supplier<String> server, String appVersion, Supplier<String> publishedUrl, Supplier<String> currentUrl,
            Consumer<Runnable> dispatch, Runnable scanAction, Runnable codeAction, Runnable reloadAction,
            Runnable helpAction) {
        this.server = server;
        this.appVersion = appVersion;
        this.publishedUrl = publishedUrl;
        this.currentUrl = currentUrl;
        this.dispatch = dispatch;
        this.scanAction = scanAction;
        this.codeAction = codeAction;
        this.reloadAction = reloadAction;
        this.helpAction = helpAction;
    }

    @JavascriptInterface
    public String version() {
        // Returns an empty string instead of the version when the published URL is null or off the
        // server origin, so pages elsewhere learn nothing.
        return trusted(publishedUrl.get()) ? appVersion : "";
    }

    @JavascriptInterface
    public void scan() {
        onServerPage(scanAction);
    }

    @JavascriptInterface
    public void enterCode() {
        onServerPage(codeAction);
    }

    @JavascriptInterface
    public void reload() {
        onServerPage(reloadAction);
    }

    @JavascriptInterface
    public void help() {
        onServerPage(helpAction);
    }

    private boolean trusted(String url) {
        return url != null && PairingLink.isServerUrl(url, server.get());
    }

    private void onServerPage(Runnable action) {
        // The origin check runs inside the dispatched runnable. The URLs are therefore read when
        // the action actually executes, not when JavaScript made the call.
        dispatch.accept(() -> {
            // Both the published page URL and the live document URL must be
            // on the server's HTTPS origin.
            if (!trusted(publishedUrl.get()) || !trusted(currentUrl.get())) return;
            action.run();
        });
    }
}
