/*
 * Stand-in for WeChat's SDK (a sign-in service that no registry here serves), written from the
 * calls this app makes; it is compiled for the tests and the start, never into the app.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq extends com.tencent.mm.sdk.openapi.BaseReq {
}
