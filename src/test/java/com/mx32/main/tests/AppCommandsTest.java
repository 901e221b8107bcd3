/*
 * Robolectric tests of App's intent and command handling. The first sends an NFC discovery intent
 * carrying a simulated sensor tag and waits for the reading to appear in a log. The second counts
 * NfcAdapter foreground-dispatch enables and disables across command 101 and pause/resume. The
 * last two check the view intents started by command 115 and by installAPK.
 */
package com.mx32.main.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.net.Uri;

import com.mx32.main.ucmobile.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import sensor.SensorTagService;

@RunWith(RobolectricTestRunner.class)
public class AppCommandsTest {
    @Test
    public void nfcReadOfTheSensorLogsItsCurrentGlucose() throws Exception {
        ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
        // The bytes are handed unchanged to the simulated tag; the test checks only the log lines
        // that result.
        SensorTagService sensor = new SensorTagService(new byte[]{(byte) 0xE0, 0x07, (byte) 0xA0, 0, 0, 0x1C, 0x5D, 0x42});
        app.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, sensor.tag()));
        // The read finishes asynchronously, so the test waits for the glucose line before it
        // checks the next-read line.
        Host.await(() -> Host.log("socialdiabetes").contains("Current approximate glucose 120.0"));
        assertTrue(Host.log("socialdiabetes").contains("Next read: 5"));
    }

    /** Which foreground-dispatch calls the adapter got since the last look. */
    private static String dispatch(ShadowNfcAdapter nfc) {
        // Builds the answer from the shadow's recorded activities, then clears both fields through
        // reflection so the next call starts empty.
        String calls = (nfc.getEnabledActivity() != null ? "enable " : "") + (nfc.getDisabledActivity() != null ? "disable" : "");
        ReflectionHelpers.setField(nfc, "enabledActivity", null);
        ReflectionHelpers.setField(nfc, "disabledActivity", null);
        return calls.trim();
    }

    @Test
    public void command101SwitchesForegroundDispatchWhileResumed() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        ActivityController<App> c = Robolectric.buildActivity(App.class).setup();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(c.get()));
        // Starting the activity alone must not enable dispatch.
        assertEquals("", dispatch(nfc));
        c.get()._do_java_cmd(101, 1, "", "");
        assertEquals("enable", dispatch(nfc));
        // While command 101 has dispatch on, pause disables it and resume enables it again.
        c.pause();
        assertEquals("disable", dispatch(nfc));
        c.resume();
        assertEquals("enable", dispatch(nfc));
        c.get()._do_java_cmd(101, 0, "", "");
        assertEquals("disable", dispatch(nfc));
        // After command 101 with 0, pause still disables but resume no longer enables, so only the
        // disable is reported.
        c.pause().resume();
        assertEquals("disable", dispatch(nfc));
    }

    @Test
    public void command115OpensTheUriInAViewIntent() {
        App app = Host.launch();
        app._do_java_cmd(115, 0, "https://example.com/doc?id=3", "");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/doc?id=3"), view.getData());
    }

    @Test
    public void installApkGivesTheFileProviderUriOfTheNamedFile() {
        App app = Host.launch();
        String files = app.getFilesDir().getPath();
        // The authority is the first argument plus .FileProvider. A bare file name resolves under
        // the files directory, and a path already inside that directory keeps its subdirectory in
        // the URI.
        app.installAPK("com.mx30.main.ucmobile", "update.apk");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("content://com.mx30.main.ucmobile.FileProvider/files/update.apk"), view.getData());
        assertEquals("application/vnd.android.package-archive", view.getType());
        app.installAPK("com.mx30.main.ucmobile", files + "/dl/v2.apk");
        assertEquals(Uri.parse("content://com.mx30.main.ucmobile.FileProvider/files/dl/v2.apk"), shadowOf(app).getNextStartedActivity().getData());
    }
}
