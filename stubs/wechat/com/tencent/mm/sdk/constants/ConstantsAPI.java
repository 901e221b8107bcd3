/*
 * Stand-in for WeChat's SDK (a sign-in service that no registry here serves), written from the
 * calls this app makes; it is compiled for the tests and the start, never into the app.
 */
package com.tencent.mm.sdk.constants;

public interface ConstantsAPI {
    int COMMAND_SENDAUTH = 1;
    int COMMAND_SENDMESSAGE_TO_WX = 2;
    int COMMAND_SHOWMESSAGE_FROM_WX = 4;
    int COMMAND_LAUNCH_BY_WX = 6;
}
