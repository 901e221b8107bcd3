/*
 * Hosts an Android activity that forwards its lifecycle, menu, key, permission and activity-result
 * callbacks to a Controls object built in onCreate. A custom RelativeLayout records size changes
 * and, on the next draw, reports orientation and layout updates back to Controls. The activity
 * also launches a QR scanner and a browser activity, and passes the scanner result to native code
 * as a text command. It sets up the WXAPI SDK three seconds after creation, installs APK files,
 * and toggles NFC foreground dispatch, whose tags are read block by block on a background task.
 * Native code sends numbered commands through _do_java_cmd.
 */
package com.mx32.main.ucmobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

public class App extends Activity {
    /**
     * Every scanner launch uses this code, whatever code is passed to startQrScan, so
     * onActivityResult can always recognise the reply.
     */
    public static final int QR_SCAN_REQUEST_CODE = 30001;

    /**
     * Results that come back with this code are dropped in onActivityResult before they reach
     * Controls.
     */
    public static final int EXTERNAL_BROWSER_REQUEST_CODE = 30002;

    private Controls controls;

	private IWXAPI wxapi = null;
	/**
	 * Stays 0 until the delayed initWX call runs. After that, 1 means registered, -1 means the
	 * client app is not installed, and -2 means the app id resource is too short.
	 */
	private int wxapi_init_code = 0;

	/**
	 * Null on devices without NFC; both dispatch helpers return early in that case.
	 */
	private NfcAdapter mNfcAdapter;

	/**
	 * Set to 1 or 0 by native command 101; onResume turns foreground dispatch back on only when it
	 * is 1.
	 */
	private int enabled_nfc = 0;

	/**
	 * Holds a Configuration.ORIENTATION_* value; onDraw leaves it unchanged when width equals
	 * height.
	 */
	private int screenOrientation = 0;
	/**
	 * Set in onSizeChanged and cleared in the next onDraw, carrying a size change from layout to
	 * drawing.
	 */
	private boolean rlSizeChanged = false;

	public class RLAppLayout extends RelativeLayout {
		public RLAppLayout(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Only a real change is recorded, so repeated layout passes at the same size do not
			// trigger another rotate report.
			if ((controls.screenWidth != w) || (controls.screenHeight != h)) {
				controls.screenWidth = w;
				controls.screenHeight = h;
				rlSizeChanged = true;
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Either flag makes onDraw report orientation and then force a layout update in the
			// same pass, because formNeedLayout is set just before it is checked.
			if (controls.formChangeSize || rlSizeChanged) {
				controls.formChangeSize = false;
				rlSizeChanged = false;
				controls.formNeedLayout = true;
				// For example, 1080x1920 gives portrait and 1920x1080 gives landscape; a square
				// size keeps the previous value.
				if (controls.screenWidth < controls.screenHeight)
					screenOrientation = Configuration.ORIENTATION_PORTRAIT;
				if (controls.screenWidth > controls.screenHeight)
					screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
				controls.jAppOnRotate(screenOrientation);
			}
			if (controls.formNeedLayout) {
				controls.formNeedLayout = false;
				controls.jAppOnUpdateLayout();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int systemVersion = android.os.Build.VERSION.SDK_INT;
		// On API levels above GINGERBREAD, permitAll lets disk and network calls on the main
		// thread run without StrictMode penalties.
		if (systemVersion > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		controls = new Controls();
		controls.activity = this;
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		controls.screenWidth = metrics.widthPixels;
		controls.screenHeight = metrics.heightPixels;
		controls.appLayout = new RLAppLayout(this);
		controls.appLayout.getRootView().setBackgroundColor(0xffffff); //for whole screen background
		// The style is read before setContentView, so the requested orientation is set before any
		// content is shown.
		controls.screenStyle = controls.jAppOnScreenStyle();
		controls.systemVersion = systemVersion;
		
		// 1 = portrait, 2 = landscape, anything else leaves the orientation free
		switch (controls.screenStyle) {
			case 1 :
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 2 :
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
		}

        setContentView(controls.appLayout);

		// A builder with no options installs a VM policy that detects nothing, replacing any
		// earlier one.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Called after setContentView, so Controls receives a layout that is already attached to
		// the window.
		controls.jAppOnCreate(this, controls.appLayout, getIntent());

		controls.appLayout.requestLayout();

		// Must come last: the delayed task runs on the handler of the thread that called onCreate.
		delay_init(this);
    }

    private void delay_init(Activity Obj) {
		// After 3000 ms initWX runs on this thread; wxSendAuth calls made before then return 0 and
		// send nothing.
		new Handler().postDelayed(new Runnable(){
			
            public void run() {  
            	wxapi_init_code = initWX();
            	Log.i("wxapi", "create wxapi, ret is " + wxapi_init_code);
            }  
        }, 3000);
    }

    public void initUmengSDK(String AppKey,String ChannelID){
    }

	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

		// Each permission is paired by index with its grant result, so grantResults must be at
		// least as long as permissions.
		if ((permissions.length>0) && (grantResults.length>0))
		for (int i=0; i<permissions.length; i++) {
			controls.jAppOnRequestPermissionResult(permsRequestCode, permissions[i], grantResults[i]);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

        String tagdata = "";
        Bundle bundle = intent.getExtras();
        // The "data" extra is read only for the log line below.
        if (bundle != null)
            tagdata = bundle.getString("data");

        final String action = intent.getAction();
        Log.d("onNewIntent", "Action: "+ action + ", Data=" + tagdata);

        // The test hook runs before the NFC check, so a test intent is also forwarded to Controls
        // through the else branch.
        handleWebTestIntent(intent);

        // Tag intents are consumed here and never reach jAppOnNewIntent; the read runs off the
        // main thread in NfcVReaderTask.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
        	Log.d("socialdiabetes", "NfcAdapter.ACTION_TECH_DISCOVERED");

            final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] tech = tag.getTechList();

            NfcVReaderTask task = new NfcVReaderTask();
            task.parent = this;
            task.execute(tag);
        } else
            controls.jAppOnNewIntent(intent);
    }

	private void handleWebTestIntent(Intent intent) {
		// Any other action returns at once; the WebView used is the most recently created one.
		if (!"com.mx30.main.ucmobile.WEB_TEST".equals(intent.getAction()))
			return;

		jWebView w = jWebView.getLastCreatedWebView();
		if (w == null) {
			Log.w("NAS_TEST", "no WebView");
			return;
		}

		String click = intent.getStringExtra("click_text");
		String contains = intent.getStringExtra("click_contains");
		String rect = intent.getStringExtra("rect_text");
		String dump = intent.getStringExtra("dump_text");
		String anchor = intent.getStringExtra("anchor_text");
		String target = intent.getStringExtra("target_text");

		// At most one command runs, in this order of priority: dump, anchor plus target, click,
		// contains, rect.
		if (dump != null)
			w.DumpVisibleText();
		else if (anchor != null && target != null)
			w.ClickRelatedText(anchor, target);
		else if (click != null)
			w.ClickElementByText(click);
		else if (contains != null)
			w.ClickElementByTextContains(contains);
		else if (rect != null)
			w.GetElementRectByText(rect);

		// Logged even when no extra matched and nothing ran.
		Log.i("NAS_TEST", "command dispatched");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		controls.jAppOnDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dispatch is turned off on every pause and turned back on in onResume only when
		// enabled_nfc is 1.
		stopForegroundDispatch(this, mNfcAdapter);
		controls.jAppOnPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		controls.jAppOnRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (enabled_nfc == 1)
			setupForegroundDispatch(this, mNfcAdapter);

		controls.jAppOnResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		controls.jAppOnStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		controls.jAppOnStop();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the activity closes on back only if Controls closes it.
		controls.jAppOnBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the orientation is stored here; onDraw recomputes it from the measured size after
		// the relayout.
		screenOrientation = newConfig.orientation;
		controls.appLayout.requestLayout();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == QR_SCAN_REQUEST_CODE) {
            // This default is sent when the scanner returns no data or no "result" extra.
            String ret = "{\"ret\":0}";
            if (data != null && data.getStringExtra("result") != null)
                ret = data.getStringExtra("result");

            // Native code receives "scan_qrcode_ret " followed by the JSON text, with lParam 0.
            send_async_command("main", "scan_qrcode_ret", ret, 0);
			return;
        }

		if (requestCode == EXTERNAL_BROWSER_REQUEST_CODE) {
			return;
		}

		controls.jAppOnActivityResult(requestCode, resultCode, data);
    }

    public int startQrScan(String RequestCode) {
		int request_code = QR_SCAN_REQUEST_CODE;
		try {
			// A non-numeric code falls back to the default. The parsed value travels only as the
			// "requestCode" extra, never as the result code.
			if (RequestCode != null)
				request_code = Integer.parseInt(RequestCode);
		} catch (Exception ignore) {
			request_code = QR_SCAN_REQUEST_CODE;
		}

		try {
			Intent zxing_intent = new Intent(this, ucmQrScanActivity.class);
			zxing_intent.putExtra("requestCode", request_code);
			startActivityForResult(zxing_intent, QR_SCAN_REQUEST_CODE);
			// Returns 1 once the launch is requested and -1 if starting the activity throws.
			return 1;
		} catch (Exception ignore) {
			Log.e("startQrScan", "start QrScan failed", ignore);
			return -1;
		}
    }

	/**
	 * Returns trimmed text, with its Base64 form decoded when the decoding is plausible. Null or
	 * blank input returns "". Text that already looks like a URI is returned as is.
	 */
	private static String base64Decode(String value) {
		if (value == null)
			return "";

		String input = value.trim();
		if (input.length() == 0)
			return "";

		if (input.indexOf("://") >= 0
				|| input.startsWith("about:")
				|| input.startsWith("file:")
				|| input.startsWith("content:")) {
			return input;
		}

		String encoded = input.replace("\r", "")
				.replace("\n", "")
				.replace("\t", "")
				.replace(" ", "");
		// Removing whitespace lets wrapped Base64 through. The length rule rejects a remainder of
		// 1 because one leftover character cannot encode a byte; for example, 6 characters are
		// accepted and padded to 8.
		if (encoded.length() < 4 || !encoded.matches("[A-Za-z0-9+/=_-]+") || encoded.length() % 4 == 1)
			return input;

		try {
			// Both the URL-safe and the standard alphabets are accepted by mapping '-' and '_' to
			// '+' and '/'.
			String normalized = encoded.replace('-', '+').replace('_', '/');
			while (normalized.length() % 4 != 0)
				normalized += "=";

			byte[] decoded = Base64.decode(normalized, Base64.DEFAULT);
			if (decoded == null || decoded.length == 0)
				return input;

			String text = new String(decoded, "UTF-8");
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				// Control characters other than CR, LF and tab mean the input was probably plain
				// text that happened to use Base64 characters, so the input is kept.
				if (Character.isISOControl(ch) && ch != '\r' && ch != '\n' && ch != '\t')
					return input;
			}

			boolean knownPayload = text.startsWith("http://")
					|| text.startsWith("https://")
					|| text.startsWith("about:")
					|| text.startsWith("file:")
					|| text.startsWith("content:")
					|| text.startsWith("{")
					|| text.startsWith("[");
			// Decoded text is used only if it starts with a known URI or JSON prefix, or if the
			// input carried '=' padding. Otherwise an unpadded word made of valid characters is
			// kept as typed.
			boolean hasBase64EqualTail = encoded.indexOf('=') >= 0;
			if (knownPayload || hasBase64EqualTail)
				return text;
		} catch (Exception ignore) {
			Log.w("base64Decode", "invalid base64 value", ignore);
		}

		return input;
	}

    /**
     * Returns 1 when the browser activity is started and -1 on a JSON or launch error; in the
     * error case it also shows a toast.
     */
    public int startExternalBrowser(String Request) {
		try {
			String request = Request == null ? "" : Request.trim();
			String url = "";
			String channel = "";
			String apiBase = "";
			int proxyPort = 0;
			String opt = "";

			// A request starting with '{' is parsed as JSON, and only url and opt go through
			// base64Decode. Any other request is used whole as the URL.
			if (request.startsWith("{")) {
				JSONObject req = new JSONObject(request);
				url = base64Decode(req.optString("url", ""));
				channel = req.optString("channel", "");
				apiBase = req.optString("api_base", "");
				proxyPort = req.optInt("proxy_port", 0);
				opt = base64Decode(req.optString("opt", ""));
			} else {
				url = request;
			}

			Log.i("fpc.startExternalBrowser", "Request=" + Request + ", url=" + url + ", channel=" + channel + ", api_base=" + apiBase);

			Intent browser_intent = new Intent(this, APP_browser.class);
			// Extras are added only for non-empty strings and a non-zero port, so the browser
			// activity sees only the keys that are present.
			if (url.length() > 0)
				browser_intent.putExtra("ucm.browser.url", url);
			if (channel.length() > 0)
				browser_intent.putExtra("ucm.browser.channel", channel);
			if (apiBase.length() > 0)
				browser_intent.putExtra("ucm.browser.api_base", apiBase);
			if (proxyPort != 0)
				browser_intent.putExtra("ucm.browser.proxy_port", proxyPort);
			if (opt.length() > 0)
				browser_intent.putExtra("ucm.browser.opt", opt);
			startActivityForResult(browser_intent, EXTERNAL_BROWSER_REQUEST_CODE);
			return 1;
		} catch (Exception ignore) {
			Log.e("startExternalBrowser", "start APP_browser failed", ignore);
			Toast.makeText(this, "无法打开 APP_browser", Toast.LENGTH_SHORT).show();
			return -1;
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The home button acts as back. Every other item is reported with its title and checked
		// state, and the method always returns true.
		switch (item.getItemId()) {
			case android.R.id.home:
				controls.jAppOnBackPressed();
				break;
			default:
				String SelectedMenuItemName = item.getTitle().toString();
				controls.jAppOnClickOptionMenuItem(item, item.getItemId(), SelectedMenuItemName, item.isChecked());
				break;
		}
		return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        controls.jAppOnCreateContextMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String SelectedMenuItemName = item.getTitle().toString();
        controls.jAppOnClickContextMenuItem(item, item.getItemId(), SelectedMenuItemName, item.isChecked());

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        controls.jAppOnCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Items are offered one at a time while Controls keeps returning true; the first false
    	// ends the loop.
    	if (controls.jAppOnPrepareOptionsMenu(menu, menu.size())) {
	    	for (int i=0; i<menu.size(); i++) {
	    		MenuItem MI = menu.getItem(i);
	        	if (! controls.jAppOnPrepareOptionsItem (menu, MI, i))
	        		break;
	        }
    	}
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean key_ret = false;
        char chr = event.getDisplayLabel();
        String kcs = KeyEvent.keyCodeToString(keyCode);

        switch (keyCode) {
            // If Controls consumes back, the method returns false without calling super. Otherwise
            // the activity runs its own back handling and consumes the key.
            case KeyEvent.KEYCODE_BACK :
            	if (!controls.jAppOnKeyDown (chr, keyCode, kcs)) {
            		onBackPressed();
            		return true;
            	}
            	return false;
            case KeyEvent.KEYCODE_DEL :
            case KeyEvent.KEYCODE_NUM_LOCK :
            case KeyEvent.KEYCODE_NUM :
            case KeyEvent.KEYCODE_HEADSETHOOK :
            	// reported, but never consumes the key
            	controls.jAppOnKeyDown (chr, keyCode, kcs);
            	break;
            default:
            	// For all other keys, Controls decides: true consumes the key, false hands it to
            	// super.
            	key_ret = controls.jAppOnKeyDown (chr, keyCode, kcs);
            	break;
        }
        if (key_ret)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    public int initWX() {
		String appid = getResources().getString(R.string.wxAppId);
		// Ids of five characters or fewer return -2 before any SDK object is created.
		if (appid == "" || appid.length() <= 5)
			return -2;

		wxapi = WXAPIFactory.createWXAPI(this, appid, false);
		// The API object is kept even when the client app is missing, but registerApp runs only
		// once the app is found.
		if (!wxapi.isWXAppInstalled())
			return -1;

		// 将该app注册到微信
		wxapi.registerApp(appid);
		return 1;
    }

    public int wxSendAuth(String user_tag) {
		Log.i("wxapi", "sendAuth, wxapi_init_code=" + wxapi_init_code);
		// A request is sent only after successful registration; the state field carries the
		// caller's tag.
		if (wxapi_init_code == 1) {
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = user_tag;
			wxapi.sendReq(req);
		}
		
		return wxapi_init_code;
    }

    public native void pOnSendAsyncCommand(String target, String command, int payload);
	public void send_async_command( String to, String cmd, String payload, int lParam) {
		// The command and payload are joined with one space into a single string for the native
		// side.
		pOnSendAsyncCommand(to, cmd + " " + payload, lParam);
	}

    public void installAPK(String appid, String aFileName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A bare file name is taken from the app's files directory, so "a.apk" becomes
		// getFilesDir() + "/a.apk". Any name containing '/' is used as given.
		if (aFileName.indexOf("/") < 0)
			aFileName = getApplicationContext().getFilesDir() + "/" + aFileName;

		File file = new File(aFileName);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //版本在7.0以上是不能直接通过uri访问的
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// The authority appid + ".FileProvider" must match a provider declared in the
			// manifest, or getUriForFile throws.
			Uri apkUri = FileProvider.getUriForFile(getApplicationContext(), appid + ".FileProvider", file);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		}
    	startActivity(intent);
	}

    public String _do_java_cmd (int nCommandID, int nFlag, String sText, String sInfo) {
		String ret_str = "";
    	switch (nCommandID) {
    		// Returns "" for every command except 116, which returns "1" or "-1" from
    		// startExternalBrowser.
    		case 101 : // nfc on/off
    			this.enabled_nfc = nFlag;
    			if (nFlag == 1)
    				setupForegroundDispatch(this, mNfcAdapter);
    			else
    				stopForegroundDispatch(this, mNfcAdapter);
    			break;
    		case 115: // open sText as a view intent
				Intent view_intent = new Intent();
				view_intent.setAction(Intent.ACTION_VIEW);
				view_intent.setData(Uri.parse(sText));
				startActivity(view_intent);
				break;
    		case 116: // start the external browser
    			ret_str = Integer.toString(startExternalBrowser(sText));
    			break;
			default:
				break;
    	}
		return ret_str;
    }

    /**
     * Reads an NfcV tag on a background thread and writes a hex dump of its blocks, plus a value
     * derived from one record, to the log.
     */
    private class NfcVReaderTask extends AsyncTask<Tag, Void, String> {
		private Activity parent;
		private String lectura, buffer;
		private float currentGlucose = 0;

		@Override
		protected void onPostExecute(String result) {
		}

		@Override
		protected String doInBackground(Tag... params) {
			Tag tag = params[0];
			NfcV nfcvTag = NfcV.get(tag);
			Log.d("socialdiabetes", "Enter NdefReaderTask: " + nfcvTag.toString());
			int nextRead;

			Log.d("socialdiabetes", "Tag ID: " + tag.getId() );

			// If the connection fails, the task logs the error and returns before any block is
			// read.
			try {
				nfcvTag.connect();
			} catch (IOException e) {
				parent.runOnUiThread(new Runnable() {
					public void run() {
						Log.d("nfc", "Error opening NFC connection!");
					}
				});
				return null;
			}
			lectura = "";

			// Holds 40 rows of 8 bytes. Blocks 3 to 40 fill rows 0 to 37, and rows 38 and 39 stay
			// zero.
			byte[][] bloques = new byte[40][8];

			Log.d("socialdiabetes", "---------------------------------------------------------------");

			byte[] cmd;

			try {
				// Get system information
				cmd = new byte[] {
						(byte) 0x00, // <-- CLA
						(byte) 0x2b // <-- Commmand
				};
				byte[] systemInfo = nfcvTag.transceive(cmd);

				// The first two bytes and the last byte of the reply are removed before the fixed
				// offsets below are indexed.
				systemInfo = Arrays.copyOfRange(systemInfo, 2, systemInfo.length - 1);
				// System memory size is byte 6 and 5 of the response, taken as
				// reversed hex so [6][5]
				byte[] memorySize = { systemInfo[6], systemInfo[5] };
				Log.d("socialdiabetes","Memory Size: " + bytesToHex(memorySize) + " / "+ Integer.parseInt(bytesToHex(memorySize).trim(), 16));
				// Blocks are byte 8
				byte[] blocks = { systemInfo[8] };
				Log.d("socialdiabetes","blocks: " + bytesToHex(blocks) + " / "+ Integer.parseInt(bytesToHex(blocks).trim(), 16));

				int block = Integer.parseInt(bytesToHex(blocks).trim(), 16);
				// Each reply loses its leading byte, then Arrays.copyOf pads or truncates it to 8
				// bytes.
				for (int i2 = 3; i2 <= 40; i2++) {
					// Read single block of user data
					cmd = new byte[] {
							(byte) 0x00, // <-- CLA
							(byte) 0x20, // <-- Commmand
							(byte) i2
					};
					blocks = nfcvTag.transceive(cmd);
					Log.d("socialdiabetes","userdata: " + blocks.toString() + " - " + blocks.length);
					blocks = Arrays.copyOfRange(blocks, 1, blocks.length);

					bloques[i2 -3] = Arrays.copyOf(blocks,8);
					Log.d("socialdiabetes", "userdata HEX: " +  bytesToHex(blocks));

					lectura += bytesToHex(blocks) + "\r\n";

				}

				// s is 40 rows × 8 bytes × 2 hex digits, 640 characters in all, so every substring
				// below stays in range.
				String s = "";
				for(int i1 =0; i1<40; i1++)
				{
					Log.d("socialdiabetes",bytesToHex(bloques[i1]));
					s += bytesToHex(bloques[i1]);
				}

				Log.d("socialdiabetes","S: " + s);

				//Byte 2
				Log.d("socialdiabetes", "Next read: " +  s.substring(4, 6));

				// The index of the current record is byte 2 of the dump, hex characters 4 to 6.
				nextRead = Integer.parseInt(s.substring(4, 6),16);

				Log.d("socialdiabetes", "Next read: " +  nextRead);
				Log.d("socialdiabetes", "Next historic read " + s.substring(6, 8));

				String[] bloque1 = new String[16];
				String[] bloque2 = new String[32];
				String item;
				Log.d("socialdiabetes", "--------------------------------------------------");
				int ii = 0;
				// Fifteen 6-byte records start at hex offset 8, at 8, 20, …, 176. Swapping the
				// first two bytes reads a little-endian value, so "A104" becomes "04A1".
				for(int i2 = 8; i2< 188; i2+= 12)
				{
					//0 = 8, 4 = 20, 8 = 32...
					Log.d("socialdiabetes", s.substring(i2,i2+12));
					bloque1[ii] = s.substring(i2,i2+12);
					item = s.substring(i2+2,i2+4) + s.substring(i2,i2+2);

					if(nextRead == ii){
						// Only the record whose position equals nextRead is converted; if none
						// matches, the value stays 0.
						currentGlucose = glucoseReading(Integer.parseInt(item,16));
					}

					ii++;
				}
				lectura += "Current approximate glucose " + currentGlucose;
				Log.d("socialdiabetes", "Current approximate glucose " + currentGlucose);
				Log.d("socialdiabetes", "--------------------------------------------------");

				ii = 0;
				// Thirty-one further 6-byte records run from hex offset 188 to 560 and are logged
				// only.
				for(int i2 = 188; i2< 560; i2+= 12)
				{
					Log.d("socialdiabetes", s.substring(i2,i2+12));
					bloque2[ii] = s.substring(i2,i2+12);
					ii++;
				}

				Log.d("socialdiabetes", "--------------------------------------------------");

			} catch (IOException e) {
				parent.runOnUiThread(new Runnable() {
					public void run() {
						Log.d("nfc", "Error reading NFC!");
					}
				});
				// The tag is closed on the error path as well, and the task still returns null.
				try { nfcvTag.close(); } catch (IOException e1) {}
				return null;
			}

			Log.d("nfc-result", lectura);

			try {
				nfcvTag.close();
			} catch (IOException e) {
			}
			return null;
		}

		private void GetTime(Long param ) {
			Long dias = param / 1440;
			Long hours = param - (dias * 1440);
			Long hours_ = hours / 60; // since both are ints, you get an int
			Long min = hours - (hours_ * 60);
		}

		private float glucoseReading(int val) {

            // Keeps the low 12 bits and divides by 6 in integer arithmetic before subtracting. For
            // example, 0x04A1 = 1185 gives 1185/6 = 197, and 197 - 37 = 160.0.
            int a = val & 0xFFF;
            return Float.valueOf(a/6)-37;
		}
    }

    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // Does nothing when the device has no NFC adapter.
        if (adapter == null) return;

        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        // SINGLE_TOP makes tag intents reach the running instance through onNewIntent instead of
        // creating a new activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        // One filter accepts NDEF_DISCOVERED intents in the default category, and the tech list is
        // empty.
        IntentFilter[] filters = new IntentFilter[1];
        String[][] techList = new String[][]{};

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);

        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // Must run while the activity is still in the foreground, which is why onPause calls it
        // before Controls is notified.
        if (adapter == null) return;
        adapter.disableForegroundDispatch(activity);
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops negative bytes from sign-extending; for example, (byte)0xFF
            // gives v = 255 and the digits "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
