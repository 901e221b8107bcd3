/*
 * Checks the WeChat paths: App's delayed wxapi setup, wxSendAuth, and the entry activities that
 * turn reply intents into broadcasts. Whether WeChat is installed is set by adding its package to
 * the package manager before launch. What App asks of the SDK shows as log lines under
 * WXAPIFactory.TAG, and what an entry activity passes on is read from the application's last
 * broadcast.
 */
package com.mx32.main.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.mx32.main.ucmobile.App;
import com.mx32.main.ucmobile.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private static App launchAndWaitForInit() {
        App app = Host.launch();
        // Three seconds of main looper time let the delayed setup run; its outcome is the first
        // wxapi log line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return app;
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Expects at least one broadcast; the last one is the entry activity's.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void withoutWeChatTheDelayedInitKeepsMinusOneAndNothingIsSent() {
        App app = launchAndWaitForInit();
        assertEquals("create wxapi, ret is -1", Host.log("wxapi").get(0));
        // With setup at -1, wxSendAuth returns -1 and nothing is logged under the SDK's tag, not
        // even registerApp.
        assertEquals(-1, app.wxSendAuth("user-1"));
        assertTrue(Host.log(WXAPIFactory.TAG).isEmpty());
    }

    @Test
    public void withWeChatInstalledSendAuthAsksForTheUserInfoScope() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WXAPIFactory.WECHAT_PACKAGE;
        // Installing the package before launch is what lets setup report 1.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        App app = launchAndWaitForInit();
        assertEquals("create wxapi, ret is 1", Host.log("wxapi").get(0));
        assertEquals(1, app.wxSendAuth("user-7"));
        List<String> sent = Host.log(WXAPIFactory.TAG);
        assertEquals("registerApp wx_placeholder_app_id", sent.get(0));
        // The scope snsapi_userinfo and the state, the user id passed in, are read from the logged
        // request text.
        assertTrue(sent.get(1), sent.get(1).contains(SendAuth.KEY_SCOPE + "=snsapi_userinfo")
                && sent.get(1).contains(SendAuth.KEY_STATE + "=user-7"));
    }

    @Test
    public void sendAuthResponseBecomesTheReturnBroadcast() {
        // A send-auth reply with error code 0, an open id and an auth code.
        Intent resp = new Intent().putExtra(BaseReq.KEY_COMMAND, ConstantsAPI.COMMAND_SENDAUTH)
                .putExtra(BaseResp.KEY_ERR_CODE, 0).putExtra(BaseResp.KEY_OPEN_ID, "oid-1")
                .putExtra(SendAuth.KEY_CODE, "code-9");
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, resp).setup().get();
        Intent b = lastBroadcast();
        assertEquals("ucm.wxapi.return", b.getAction());
        assertEquals("wxSendAuth_ret", b.getStringExtra("cmd"));
        assertEquals(0, b.getIntExtra("ret_code", -99));
        // p is JSON with the open id, ret, code and the app id registered above.
        assertEquals("{\"open_id\":\"oid-1\",\"ret\":0,\"code\":\"code-9\",\"app_id\":\"wx_placeholder_app_id\"}", b.getStringExtra("p"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void shareResponseClosesTheEntryWithoutAReturnBroadcast() {
        Intent resp = new Intent().putExtra(BaseReq.KEY_COMMAND, ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX).putExtra(BaseResp.KEY_ERR_CODE, 0);
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, resp).setup().get();
        // A share reply sends no broadcast at all; the entry only closes.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void mx6EntryActivitiesForwardTheirIntentAndClose() {
        // Both mx6 entry classes take any intent, here one with action wx.pay, and pass on its URI
        // form as p with errCode copied out.
        for (Class<? extends Activity> cls : List.of(com.mx6.k2.wxapi.WXEntryActivity.class, com.mx6.k2.wxapi.WXPayEntryActivity.class)) {
            Intent in = new Intent("wx.pay").putExtra("errCode", -2);
            Activity entry = Robolectric.buildActivity(cls, in).setup().get();
            Intent b = lastBroadcast();
            assertEquals("com.mx6.wxapi.return", b.getAction());
            assertEquals(in.toURI(), b.getStringExtra("p"));
            assertEquals(-2, b.getIntExtra("errCode", 0));
            assertTrue(entry.isFinishing());
        }
    }
}
