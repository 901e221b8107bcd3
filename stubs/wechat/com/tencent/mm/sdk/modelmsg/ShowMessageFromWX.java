/*
 * Stand-in for WeChat's SDK (a sign-in service that no registry here serves), written from the
 * calls this app makes; it is compiled for the tests and the start, never into the app.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;

public final class ShowMessageFromWX {
    public static class Req extends BaseReq {
        public int getType() { return ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX; }
    }
}
