/*
 * Stand-in for WeChat's SDK (a sign-in service that no registry here serves), written from the
 * calls this app makes; it is compiled for the tests and the start, never into the app.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseReq {
    public static final String KEY_COMMAND = "_wxapi_command_type";
    public static final String KEY_OPEN_ID = "_wxapi_basereq_openid";

    public String openId;

    public abstract int getType();

    /** What sendReq hands to WeChat. */
    public void toBundle(Bundle b) {
        b.putInt(KEY_COMMAND, getType());
        b.putString(KEY_OPEN_ID, openId);
    }

    public void fromBundle(Bundle b) {
        openId = b.getString(KEY_OPEN_ID);
    }
}
