package com.mx32.main.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.mx32.main.ucmobile.APP_browser;
import com.mx32.main.ucmobile.App;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import host.Launcher;

/** The host's part in tests: launching, starting what the app starts, tapping, waiting. */
class Host {
    static App launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(App.class, launcher).setup().get();
    }

    /** The core's request to open the in-app browser, and the browser it starts. */
    static APP_browser browser(String request) {
        assertEquals("1", launch()._do_java_cmd(116, 0, request, ""));
        return startNext(APP_browser.class);
    }

    /** Starts the activity that the app asked for last. */
    static <T extends Activity> T startNext(Class<T> cls) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static List<String> log(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) out.add(i.msg);
        return out;
    }

    /** What the native core's stand-in received. */
    static List<String> core() {
        return log("libcontrols");
    }

    static void menu(Activity a, String title) {
        Launcher.tapMenu(a, title);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void button(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<EditText> fields(AlertDialog d) {
        return Launcher.fields(d);
    }

    /** Runs the main looper until background work has brought about what is waited for. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int n = 0; n < 200 && !done.getAsBoolean(); n++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
