/*
 * Drives the QR scanner from App.startQrScan to the command the core is sent. Host starts
 * ucmQrScanActivity, the test pushes preview frames through its camera, and the activity's result
 * is handed back to App, whose last libcontrols log line is the scan_qrcode_ret command.
 */
package com.mx32.main.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mx32.main.ucmobile.App;
import com.mx32.main.ucmobile.ucmQrScanActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    /** A preview frame (NV21) of the camera's size: grey, or holding a QR code of text. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        // NV21 is a width by height luma plane plus half as much chroma, so a 640x480 preview
        // takes 640*480*3/2 = 460800 bytes; 128 throughout gives a flat grey picture.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        if (text != null) {
            int side = Math.min(size.width, size.height);
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            // The code goes only into the luma plane, as a side by side square at the top left
            // with rows width bytes apart: 0 for set modules, 255 elsewhere.
            for (int y = 0; y < side; y++)
                for (int x = 0; x < side; x++) nv21[y * size.width + x] = (byte) (m.get(x, y) ? 0 : 255);
        }
        return nv21;
    }

    private static String lastCore() {
        List<String> core = Host.core();
        return core.get(core.size() - 1);
    }

    @Test
    public void aFrameWithAQrCodeGoesToTheCoreWithTheRequestCode() throws Exception {
        App app = Host.launch();
        assertEquals(1, app.startQrScan("4242"));
        // peek leaves the intent queued for startNext and keeps it to pair the result with.
        Intent request = shadowOf(app).peekNextStartedActivity();
        ucmQrScanActivity scanner = Host.startNext(ucmQrScanActivity.class);
        // The private camera field is read so frames can go through its preview callback.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");

        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        assertFalse(scanner.isFinishing());

        shadowOf(camera).invokePreviewCallback(frame(camera, "ucm://bind?dev=7&k=扫码"));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(app).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // requestCode carries the "4242" given to startQrScan, and the slashes come escaped as
        // org.json writes them.
        assertEquals("pOnSendAsyncCommand main scan_qrcode_ret {\"ret\":1,\"text\":\"ucm:\\/\\/bind?dev=7&k=扫码\",\"requestCode\":4242} 0", lastCore());
    }

    @Test
    public void backSendsRetZero() {
        App app = Host.launch();
        app.startQrScan(null);
        Intent request = shadowOf(app).peekNextStartedActivity();
        ucmQrScanActivity scanner = Host.startNext(ucmQrScanActivity.class);
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        shadowOf(app).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // With no text and a null request code, only ret 0 reaches the core.
        assertEquals("pOnSendAsyncCommand main scan_qrcode_ret {\"ret\":0} 0", lastCore());
    }
}
