/*
 * Stand-in for WeChat's SDK (a sign-in service that no registry here serves), written from the
 * calls this app makes; it is compiled for the tests and the start, never into the app.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseResp {
    /** A response intent carries its error code under this key; a request intent does not. */
    public static final String KEY_ERR_CODE = "_wxapi_baseresp_errcode";
    public static final String KEY_OPEN_ID = "_wxapi_baseresp_openid";

    public static class ErrCode {
        public static final int ERR_OK = 0;
        public static final int ERR_USER_CANCEL = -2;
        public static final int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String openId;

    public abstract int getType();

    public void fromBundle(Bundle b) {
        errCode = b.getInt(KEY_ERR_CODE);
        openId = b.getString(KEY_OPEN_ID);
    }
}
