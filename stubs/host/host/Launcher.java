/*
 * Starts the app with Robolectric standing in for Android, doing the host's part: it launches App
 * with the launcher intent, starts each activity the app asks for, and prints what the app logs.
 * Steps from the command line, in order:
 *   browser REQUEST           the core's _do_java_cmd(116, 0, REQUEST, "")
 *   web_test KEY=VALUE...     a com.mx30.main.ucmobile.WEB_TEST intent to App with these extras
 *   menu TITLE                the options menu entry TITLE of the top activity (as a user taps it)
 *   type N TEXT               TEXT into the N-th text field of the open dialog
 *   pick N | button NAME      item N, or the button positive/negative/neutral, of the open dialog
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mx32.main.ucmobile.App;
import com.mx32.main.ucmobile.jWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private Activity top;
    private String finished;
    private Toast toast;
    private AlertDialog shown;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("launcher.args", String.join("\u001f", args));
        org.junit.runner.Result r = new JUnitCore().run(Request.method(Launcher.class, "run"));
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        ActivityController<App> app = Robolectric.buildActivity(App.class, launcher).setup();
        top = app.get();
        settle();
        String joined = System.getProperty("launcher.args", "");
        List<String> a = joined.isEmpty() ? new ArrayList<String>() : Arrays.asList(joined.split("\u001f", -1));
        for (int i = 0; i < a.size(); i++) {
            String step = a.get(i);
            System.out.println("host: " + step + (i + 1 < a.size() ? " " + a.get(i + 1) : ""));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (step.equals("browser")) {
                app.get()._do_java_cmd(116, 0, a.get(++i), "");
            } else if (step.equals("web_test")) {
                Intent in = new Intent("com.mx30.main.ucmobile.WEB_TEST");
                for (; i + 1 < a.size() && a.get(i + 1).contains("="); i++) {
                    String[] kv = a.get(i + 1).split("=", 2);
                    in.putExtra(kv[0], kv[1]);
                }
                app.newIntent(in);
            } else if (step.equals("menu")) {
                tapMenu(top, a.get(++i));
            } else if (step.equals("type")) {
                fields(d).get(Integer.parseInt(a.get(++i))).setText(a.get(++i));
            } else if (step.equals("pick")) {
                shadowOf(d).clickOnItem(Integer.parseInt(a.get(++i)));
            } else if (step.equals("button")) {
                String b = a.get(++i);
                d.getButton(b.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                        : b.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE).performClick();
            } else {
                throw new IllegalArgumentException("unknown step: " + step);
            }
            settle();
        }
    }

    // Runs the main looper while background work comes back to it, starts what the app started,
    // and prints the dialog that is open.
    private void settle() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        for (int n = 0; n < 30; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(ctx).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                top = Robolectric.buildActivity(cls, next).setup().get();
                System.out.println("host: started " + cls.getSimpleName());
            } else if (next != null) {
                System.out.println("host: no activity here for " + next);
            }
            // no renderer here: the host finishes each page the web view was given
            jWebView web = jWebView.getLastCreatedWebView();
            if (web != null && shadowOf(web).getLastLoadedUrl() != null && !shadowOf(web).getLastLoadedUrl().equals(finished)) {
                finished = shadowOf(web).getLastLoadedUrl();
                shadowOf(web).getWebViewClient().onPageFinished(web, finished);
            }
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("host: toast " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(100);
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing() && d != shown) {
            shown = d;
            View custom = shadowOf(d).getCustomTitleView();
            CharSequence title = custom instanceof TextView ? ((TextView) custom).getText() : shadowOf(d).getTitle();
            StringBuilder sb = new StringBuilder("host: dialog \"" + title + "\"");
            if (shadowOf(d).getMessage() != null && shadowOf(d).getMessage().length() > 0)
                sb.append("\n  ").append(shadowOf(d).getMessage());
            CharSequence[] items = d.getListView() == null ? null : shadowOf(d).getItems();
            for (int i = 0; items != null && i < items.length; i++) sb.append("\n  [").append(i).append("] ").append(items[i]);
            System.out.println(sb);
        }
    }

    /** Taps the options menu entry with this title, as a user does. */
    public static void tapMenu(Activity a, String title) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        for (int m = 0; m < menu.size(); m++)
            if (menu.getItem(m).getTitle().toString().equals(title)) a.onOptionsItemSelected(menu.getItem(m));
    }

    /** The dialog's text fields, in the order they are shown. */
    public static List<EditText> fields(AlertDialog d) {
        List<EditText> out = new ArrayList<>();
        collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
