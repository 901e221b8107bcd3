/*
 * Receives WeChat SDK callbacks: onCreate and onNewIntent pass the intent to IWXAPI.handleIntent,
 * which calls back onReq or onResp. For an auth response, onResp packs the open id, error code,
 * auth code and app id into a JSON string. It broadcasts that string to this package under
 * "ucm.wxapi.return", logs a mapped result code and finishes.
 */
package com.mx32.main.ucmobile.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.mx32.main.ucmobile.R;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity  extends Activity implements IWXAPIEventHandler{

	/**
	 * Created in onCreate with the app id from resources and reused by onNewIntent.
	 */
	private IWXAPI api;

	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	String wxappId = this.getResources().getString(R.string.wxAppId);
    	api = WXAPIFactory.createWXAPI(this, wxappId, false);
      
    	api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes a later getIntent return the redelivered intent.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		Toast.makeText(this, "openid = " + req.openId, Toast.LENGTH_SHORT).show();
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_LAUNCH_BY_WX:
			Toast.makeText(this, "launch_from_wx", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		Log.i("wxapi", "openid = " + resp.openId);
		String wxappId = this.getResources().getString(R.string.wxAppId);
		if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH)
	    {
	         // The cast to SendAuth.Resp holds only because the type is COMMAND_SENDAUTH; errCode
	         // 0 and code "abc" give {"open_id":"…","ret":0,"code":"abc","app_id":"…"}.
	         String rlt = "{\"open_id\":\"" + resp.openId + "\",\"ret\":" + resp.errCode + ",\"code\":\"" + ((SendAuth.Resp)resp).code + "\",\"app_id\":\"" + wxappId + "\"}";
	         Intent intent = new Intent();
	         intent.setAction("ucm.wxapi.return");
	         // setPackage limits delivery to receivers inside this app.
	         intent.setPackage(getPackageName());
	         intent.setFlags(100);
	         intent.putExtra("ret_code", resp.errCode);
	         intent.putExtra("cmd", "wxSendAuth_ret");
	         intent.putExtra("p", rlt);
	         sendBroadcast(intent); 	
	    }	
		else if(resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX)
		{
	         
	    }

		// ERR_OK maps to 1, user cancel to -1, auth denied to -2 and any other code to -99; the
		// value is only logged.
		int result = 0;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = 1;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = -1;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = -2;
			break;		
		default:
			result = -99;
			break;
		}
		Log.i("wxapi", "resp.errCode=" + result);
		
		// Finishes after every response type, not only auth.
		finish();		
	}

	private void goToGetMsg() {
	}

	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
	}
}
