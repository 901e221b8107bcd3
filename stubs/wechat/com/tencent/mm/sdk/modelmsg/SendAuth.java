/*
 * Stand-in for WeChat's SDK (a sign-in service that no registry here serves), written from the
 * calls this app makes; it is compiled for the tests and the start, never into the app.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
    public static final String KEY_SCOPE = "_wxapi_sendauth_req_scope";
    public static final String KEY_STATE = "_wxapi_sendauth_state";
    public static final String KEY_CODE = "_wxapi_sendauth_resp_token";

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        public int getType() { return ConstantsAPI.COMMAND_SENDAUTH; }

        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString(KEY_SCOPE, scope);
            b.putString(KEY_STATE, state);
        }
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;

        public int getType() { return ConstantsAPI.COMMAND_SENDAUTH; }

        public void fromBundle(Bundle b) {
            super.fromBundle(b);
            code = b.getString(KEY_CODE);
            state = b.getString(KEY_STATE);
        }
    }
}
