package com.mx32.main.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.mx32.main.ucmobile.App;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** What the native core's stand-in received, one event a line. */
    static List<String> core() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("libcontrols")) out.add(i.msg);
        return out;
    }

    static App launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        return Robolectric.buildActivity(App.class, launcher).setup().get();
    }

    @Test
    public void launcherStartsAppWithItsLayoutAndTellsTheCore() {
        App app = launch();
        ViewGroup content = app.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof App.RLAppLayout);
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        List<String> core = core();
        assertEquals("pAppOnScreenStyle", core.get(0));
        assertTrue(core.get(1).startsWith("pAppOnCreate Intent { act=android.intent.action.MAIN"));
        assertTrue(core.contains("pAppOnResume"));
    }

    @Test
    public void backKeyTheCoreDoesNotConsumeGoesToOnBackPressed() {
        App app = launch();
        assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        List<String> core = core();
        assertEquals("pAppOnBackPressed", core.get(core.size() - 1));
        assertTrue(core.get(core.size() - 2).startsWith("pAppOnKeyDown 4 "));
    }
}
