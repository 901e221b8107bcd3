/*
 * Opens the default camera, shows its preview on a full-screen surface and tries to decode every
 * preview frame. A frame without a code is dropped and scanning goes on. The first decoded frame
 * sets RESULT_OK and finishes the activity. If the camera cannot be opened, the activity finishes
 * with no result set, and back sets RESULT_CANCELED. onDestroy detaches the callback and releases
 * the camera.
 */
package com.mx32.main.ucmobile;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;

/**
 * Camera preview that decodes its frames until a QR code is read; the result goes back to App as
 * "result" = {"ret":1,"text":...,"requestCode":...}.
 */
public class ucmQrScanActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
	private Camera camera;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		try {
			// Camera.open() opens the first back-facing camera and returns null when there is
			// none, so both the exception and null end the activity.
			camera = Camera.open();
		} catch (Exception e) {
			Log.e("ucmQrScan", "open camera failed", e);
		}
		if (camera == null) {
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		preview.getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The preview starts only once the surface exists, because the camera needs the holder
			// as its display first.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.e("ucmQrScan", "start preview failed", e);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void onPreviewFrame(byte[] data, Camera cam) {
		// Each frame is read as its luminance plane at the full preview size, with no crop and no
		// mirroring.
		Camera.Size size = cam.getParameters().getPreviewSize();
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
		} catch (ReaderException e) {
			return; // no code in this frame: keep scanning
		} finally {
			// reset runs after every attempt, whether decoding succeeded or not, so no reader
			// state carries over to the next frame.
			reader.reset();
		}
		try {
			JSONObject ret = new JSONObject();
			ret.put("ret", 1);
			ret.put("text", result.getText());
			// The request code is echoed from the launch intent, with App.QR_SCAN_REQUEST_CODE as
			// the default.
			ret.put("requestCode", getIntent().getIntExtra("requestCode", App.QR_SCAN_REQUEST_CODE));
			setResult(RESULT_OK, new Intent().putExtra("result", ret.toString()));
		} catch (Exception ignore) {
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onDestroy();
	}
}
