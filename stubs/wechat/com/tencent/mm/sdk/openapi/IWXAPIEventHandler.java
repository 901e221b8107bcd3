/*
 * Stand-in for WeChat's SDK (a sign-in service that no registry here serves), written from the
 * calls this app makes; it is compiled for the tests and the start, never into the app.
 */
package com.tencent.mm.sdk.openapi;

/**
 * Handlers override either the modelbase or the openapi form; handleIntent calls the modelbase
 * one, which hands on to the openapi one unless it is overridden.
 */
public interface IWXAPIEventHandler {
    default void onReq(BaseReq req) {}
    default void onResp(BaseResp resp) {}
    default void onReq(com.tencent.mm.sdk.modelbase.BaseReq req) { onReq((BaseReq) req); }
    default void onResp(com.tencent.mm.sdk.modelbase.BaseResp resp) { onResp((BaseResp) resp); }
}
