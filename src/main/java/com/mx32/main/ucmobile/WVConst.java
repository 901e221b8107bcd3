/*
 * Integer codes for web view event stages and for whether handling continues or breaks.
 */
package com.mx32.main.ucmobile;

class WVConst {
    public final static int
            WebView_OnUnknown = 0,
            WebView_OnBefore = 1,
            WebView_OnFinish = 2,
            WebView_OnError = 3;

    public final static int
            WebView_Act_Continue = 0,
            WebView_Act_Break = 1;
}
