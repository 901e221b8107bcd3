/*
 * Stand-in for WeChat's SDK (a sign-in service that no registry here serves), written from the
 * calls this app makes; it is compiled for the tests and the start, never into the app.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
    public static final String TAG = "wechat-stand-in";
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            public boolean registerApp(String id) {
                Log.i(TAG, "registerApp " + id);
                return true;
            }

            public boolean sendReq(BaseReq req) {
                Bundle b = new Bundle();
                req.toBundle(b);
                Log.i(TAG, "sendReq app_id=" + appId + " " + b);
                return true;
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                final Bundle b = intent == null ? null : intent.getExtras();
                if (b == null || !b.containsKey(BaseReq.KEY_COMMAND)) return false;
                final int type = b.getInt(BaseReq.KEY_COMMAND);
                if (b.containsKey(BaseResp.KEY_ERR_CODE)) {
                    com.tencent.mm.sdk.modelbase.BaseResp resp = type == ConstantsAPI.COMMAND_SENDAUTH ? new SendAuth.Resp()
                            : new com.tencent.mm.sdk.modelbase.BaseResp() { public int getType() { return type; } };
                    resp.fromBundle(b);
                    handler.onResp(resp);
                } else {
                    com.tencent.mm.sdk.modelbase.BaseReq req = new com.tencent.mm.sdk.modelbase.BaseReq() { public int getType() { return type; } };
                    req.fromBundle(b);
                    handler.onReq(req);
                }
                return true;
            }
        };
    }
}
