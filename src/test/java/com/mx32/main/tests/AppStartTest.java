/*
 * Robolectric tests of App's start-up and back-key path. They check the layout and window flag,
 * and read the recorded calls App made into its native core through Host.core.
 */
package com.mx32.main.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.mx32.main.ucmobile.App;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsAppWithItsLayoutAndTellsTheCore() {
        App app = Host.launch();
        ViewGroup content = app.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof App.RLAppLayout);
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        List<String> core = Host.core();
        // Screen style is requested before pAppOnCreate, and the create call carries the MAIN
        // intent that launched the activity.
        assertEquals("pAppOnScreenStyle", core.get(0));
        assertTrue(core.get(1).startsWith("pAppOnCreate Intent { act=android.intent.action.MAIN"));
        assertTrue(core.contains("pAppOnResume"));
    }

    @Test
    public void backKeyTheCoreDoesNotConsumeGoesToOnBackPressed() {
        App app = Host.launch();
        // onKeyDown returns true. The core sees the key (code 4 is KEYCODE_BACK) just before
        // pAppOnBackPressed, which is the last recorded call.
        assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        List<String> core = Host.core();
        assertEquals("pAppOnBackPressed", core.get(core.size() - 1));
        assertTrue(core.get(core.size() - 2).startsWith("pAppOnKeyDown 4 "));
    }
}
