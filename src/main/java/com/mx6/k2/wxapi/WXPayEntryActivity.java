/*
 * Relays each intent it receives, at creation or on redelivery, as a broadcast to its own package
 * and closes, the same way as the sibling WXEntryActivity. It uses the same "com.mx6.wxapi.return"
 * action, so a receiver can tell the two sources apart only by the contents. Its callbacks only
 * log.
 */
package com.mx6.k2.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;
	
	private String APP_ID = "YOUR_WECHAT_APP_ID";
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Log.i("matrix_wxapi", "WXPayEntryActivity.create.1.1012");
    	
    	handle_intent(getIntent());
    }

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Updating the stored intent keeps getIntent consistent with what was just relayed.
		setIntent(intent);
		
		handle_intent(intent);
	}
	
	// Forwards the incoming intent as a broadcast and closes this activity
	private void handle_intent(Intent intent) {
		final String ACTION_WXAPI_PERMISSION = "com.mx6.wxapi.return";
		
		// The URI string in "p" preserves the action and data, which putExtras alone would not
		// copy.
		String pp = intent.toURI();
	    Intent i = new Intent();
	    i.setAction(ACTION_WXAPI_PERMISSION);
	    i.setPackage(getPackageName());
	    i.putExtra("p", pp);
	    i.putExtras(intent);
	    // The broadcast goes only to this package's receivers; then the activity finishes without
	    // showing anything.
	    sendBroadcast(i);  
	    
	    finish();
	}
	
	public void onReq(BaseReq req) {
		
		Log.i("wxapi", "WXPayEntryActivity.onReq");			
	}

	public void onResp(BaseResp resp) {
		
		Log.i("wxapi", "WXPayEntryActivity.onResp");	
		
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			break;
		default:
			break;
		}
	}
}
