/*
 * Drives MainActivity under Robolectric through launch, pairing, the bridge and the update flow.
 * Tests that need a server start stubs/RemoteAccess.java as a separate java process and read the
 * links it prints. StartExample.settle is called between steps so that background work and its UI
 * posts have finished before each assertion.
 */
package xin.digitalmaker.bossinterview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static xin.digitalmaker.bossinterview.StartExample.click;
import static xin.digitalmaker.bossinterview.StartExample.settle;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The jobs, run through MainActivity against stubs/RemoteAccess.java. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address the activity falls back to with nothing saved, as the session test asserts.
     */
    private static final String SERVER = "https://localhost:8687";
    private static final File APK = new File("target/test-update.apk");
    /**
     * Stays null in tests that start no server, so stop then does nothing.
     */
    private Process standIn;
    // The compiled server's pairing link, the relay device address and its pairing link.
    private final String[] links = new String[3];

    @After
    public void stop() throws Exception {
        // Waits for the process to end so that the next test can bind the same ports again.
        if (standIn != null) standIn.destroyForcibly().waitFor();
    }

    private void startStandIn(String version) throws Exception {
        standIn = new ProcessBuilder("java", "stubs/RemoteAccess.java", APK.getPath(), version).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        for (int i = 0; i < 3; i++) links[i] = out.readLine();
    }

    private static MainActivity launch() throws Exception {
        // setup runs the activity through onCreate to onResume; settle then lets the queued update
        // check finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    private static View content(MainActivity activity) {
        // The first child of the content frame is whatever setContentView installed: the WebView
        // or the pairing column.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        // Appending "" turns a null message into the text "null", so startsWith fails instead of
        // throwing.
        return shadowOf(dialog()).getMessage() + "";
    }

    private static void enterCode(MainActivity activity, String address, String code) throws Exception {
        click(content(activity), "输入配对码");
        List<View> fields = StartExample.views(dialog().getWindow().getDecorView());
        fields.removeIf(view -> !(view instanceof EditText));
        // Fields come in the order column added them: address first, then code; a null address
        // keeps the filled-in one.
        if (address != null) ((EditText) fields.get(0)).setText(address);
        ((EditText) fields.get(1)).setText(code);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
    }

    @Test
    public void launchWithoutSessionShowsPairingScreen() throws Exception {
        MainActivity activity = launch();
        assertFalse(content(activity) instanceof WebView);
        click(content(activity), "扫码配对");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));
    }

    @Test
    public void sessionLoadsAddressAndBridgeActsOnlyOnServerPages() throws Exception {
        CookieManager.getInstance().setCookie(SERVER, "bh_device=abc; Path=/; Secure; HttpOnly");
        MainActivity activity = launch();
        WebView web = (WebView) content(activity);
        ShadowWebView page = shadowOf(web);
        assertEquals(SERVER, page.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        AppBridge bridge = (AppBridge) page.getJavascriptInterface("AppBridge");
        // The version stays empty until a page on the server has finished loading, and is "1.5.4"
        // afterwards.
        assertEquals("", bridge.version());
        page.getWebViewClient().onPageFinished(web, SERVER + "/");
        assertEquals("1.5.4", bridge.version());
        bridge.reload();
        bridge.help();
        settle(activity);
        assertEquals(1, page.getReloadInvocations());
        assertTrue(dialog().isShowing());
        // Once the WebView is on another site, reload is ignored and the count stays at 1.
        web.loadUrl("https://other.example/");
        bridge.reload();
        settle(activity);
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void scannedLinkPairsAndLoads() throws Exception {
        startStandIn("0");
        MainActivity activity = launch();
        StartExample.scan(activity, links[0]);
        assertEquals(SERVER, ((WebView) content(activity)).getUrl());
    }

    @Test
    public void typedRelayAddressAndCodePair() throws Exception {
        startStandIn("0");
        MainActivity activity = launch();
        // Takes "ABCD-EFGH" from the third link's fragment and lowercases it to check that typed
        // codes are normalized.
        enterCode(activity, links[1], links[2].substring(links[2].indexOf('=') + 1).toLowerCase());
        // A fresh launch opens the relay address, which shows that both the address and a session
        // cookie were kept.
        assertEquals(links[1], ((WebView) content(launch())).getUrl());
        assertTrue(CookieManager.getInstance().getCookie(links[1]).contains("bh_dev=" + links[1].substring(24)));
    }

    @Test
    public void pairingFailuresShowTheirMessages() throws Exception {
        startStandIn("0");
        MainActivity activity = launch();
        enterCode(activity, null, "AAAA-AAAA");
        assertEquals("配对码错误或已失效，请在电脑上重新生成配对码", message());
        // Makes startActivity fail for intents that nothing resolves, which takes the
        // missing-scanner branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(content(activity), "扫码配对");
        assertTrue(message().startsWith("未找到扫码应用"));
        // The relay doesn't know this device: the saved address is forgotten.
        activity.getSharedPreferences("pairing", 0).edit().putString("address", "https://relay.example/d/abcdefghij").apply();
        enterCode(launch(), null, "ABCDEFGH");
        assertTrue(message().startsWith("设备地址已失效"));
        assertFalse(activity.getSharedPreferences("pairing", 0).contains("address"));
    }

    @Test
    public void updateDownloadsVerifiesAndInstalls() throws Exception {
        Files.write(APK.toPath(), "an update".getBytes());
        startStandIn("1.6.0");
        MainActivity activity = launch();
        assertEquals("发现新版本 1.6.0", shadowOf(dialog()).getTitle().toString());
        click(dialog().getWindow().getDecorView(), "立即更新");
        settle(activity);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // An exact match, so the install intent carries no flag other than the read grant.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
        // Reads the package back through the content URI and compares it with the served bytes.
        assertArrayEquals(Files.readAllBytes(APK.toPath()),
                activity.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }
}
