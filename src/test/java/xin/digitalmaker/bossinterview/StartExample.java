/*
 * Runs MainActivity once from the command line: it may feed in a scan result and press one dialog
 * button, then prints the visible texts, the WebView URLs and the intents that were started. The
 * static helpers also drive MainActivityTest.
 */
package xin.digitalmaker.bossinterview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start example (README): -Dscan=LINK is the scanner app's result, -Dclick=TEXT presses a dialog button. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        if (System.getProperty("scan") != null) scan(activity, System.getProperty("scan"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The button is pressed only if some dialog has been shown.
        if (dialog != null && System.getProperty("click") != null) click(dialog.getWindow().getDecorView(), System.getProperty("click"));
        settle(activity);
        List<View> shown = views(activity.getWindow().getDecorView());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dialog views are listed only while the dialog is still open.
        if (dialog != null && dialog.isShowing()) shown.addAll(views(dialog.getWindow().getDecorView()));
        for (View view : shown) {
            if (view instanceof TextView && view.isShown()) System.out.println("文字: " + ((TextView) view).getText());
            if (view instanceof WebView) System.out.println("网页: " + ((WebView) view).getUrl());
        }
        // Drains every started intent, such as the scanner request or the installer.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            System.out.println("启动: " + started.toUri(0));
    }

    // Presses 扫码配对 and hands back what the scanner app read.
    static void scan(MainActivity activity, String link) throws Exception {
        click(activity.getWindow().getDecorView(), "扫码配对");
        // receiveResult delivers the result to onActivityResult under the original request code.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", link));
        settle(activity);
    }

    // Runs the UI thread's queue, lets the background work finish, then what it posted.
    static void settle(MainActivity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting on an empty task works because the executor has one thread, so every earlier
        // task has finished; the idle after it runs what those tasks posted.
        activity.background.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<View> views(View root) {
        // Depth-first, with the root ahead of its children.
        List<View> all = new ArrayList<>(List.of(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
    }

    /**
     * Presses every TextView (buttons included) whose text matches exactly; with no match, nothing
     * happens.
     */
    static void click(View root, String text) {
        for (View view : views(root))
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) view.performClick();
    }
}
