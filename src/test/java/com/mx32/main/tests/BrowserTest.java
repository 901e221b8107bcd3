/*
 * Robolectric tests of the in-app browser: starting it from App's JSON request, history and last
 * URL, back navigation, favourites, settings and the web test intent. State is checked through a
 * fresh BrowserStore on the application context, so assertions read what the activity saved rather
 * than what it holds in memory. Page finishes are simulated by calling the last created jWebView's
 * client directly, since no real page loads.
 */
package com.mx32.main.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;

import com.mx32.main.ucmobile.APP_browser;
import com.mx32.main.ucmobile.App;
import com.mx32.main.ucmobile.BrowserStore;
import com.mx32.main.ucmobile.jWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private static String b64(String s) {
        // The request's url and opt values travel Base64 encoded, so the tests encode them here
        // without line wrapping.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    private static void finishPage(String url) {
        jWebView web = jWebView.getLastCreatedWebView();
        // Calls onPageFinished as the web view would, which drives the history and last URL
        // updates.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    private static BrowserStore store() {
        return new BrowserStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void jsonRequestWithBase64UrlOpensThePageAndStoresTheRest() throws Exception {
        // colour is an unknown key and must be ignored, while test_url and manual are stored.
        String opt = "{\"test_url\":\"http://test.example/\",\"manual\":{\"type\":\"socks5\",\"host\":\"proxy.example\",\"port\":1081},\"colour\":\"red\"}";
        Host.browser("{\"url\":\"" + b64("http://example.com/a?x=1") + "\",\"channel\":\"manual\",\"api_base\":\"http://127.0.0.1:9/ucm/\","
                + "\"proxy_port\":1080,\"opt\":\"" + b64(opt) + "\"}");
        // The browser loads the decoded URL.
        assertEquals("http://example.com/a?x=1", shadowOf(jWebView.getLastCreatedWebView()).getLastLoadedUrl());
        BrowserStore store = store();
        assertEquals("http://127.0.0.1:9/ucm/", store.getApiBase());
        assertEquals("manual", store.getPageChannel(0));
        assertEquals("http://test.example/", store.getTestUrl());
        assertEquals("proxy.example", store.getManualProfile().getString("host"));
    }

    @Test
    public void requestThatIsNotJsonGivesMinusOneAndTheToast() {
        App app = Host.launch();
        // Truncated JSON makes command 116 return -1 and show a toast, and no activity is started.
        assertEquals("-1", app._do_java_cmd(116, 0, "{\"url\":", ""));
        assertEquals("无法打开 APP_browser", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void finishedPagesGoToHistoryAndTheLastPageOpensNextTime() throws Exception {
        APP_browser b = Host.browser("http://example.com/one");
        finishPage("http://example.com/one");
        finishPage("http://example.com/two");
        // History is newest first, so the second finished page is at index 0.
        assertEquals("http://example.com/two", store().getLastUrl());
        assertEquals("http://example.com/two", store().history().get(0).getString("url"));
        assertEquals(2, store().history().size());

        Host.menu(b, "历史记录");
        // Item 1 is the older page; tapping it loads that page's URL.
        shadowOf(Host.dialog()).clickOnItem(1);
        assertEquals("http://example.com/one", shadowOf(jWebView.getLastCreatedWebView()).getLastLoadedUrl());
        Host.menu(b, "历史记录");
        // Long-pressing row 0 removes the newest entry and leaves the older one first.
        Host.dialog().getListView().getOnItemLongClickListener().onItemLongClick(null, null, 0, 0);
        assertEquals("http://example.com/one", store().history().get(0).getString("url"));
        Host.menu(b, "历史记录");
        Host.button(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(store().history().isEmpty());

        // A new browser with no URL extra opens the stored last URL, which clearing history does
        // not touch.
        Robolectric.buildActivity(APP_browser.class, new Intent()).setup();
        assertEquals("http://example.com/two", shadowOf(jWebView.getLastCreatedWebView()).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackThroughPagesThenCloses() {
        APP_browser b = Host.browser("http://example.com/one");
        jWebView web = jWebView.getLastCreatedWebView();
        // canGoBack is set by hand so that both branches of onBackPressed are covered.
        shadowOf(web).setCanGoBack(true);
        b.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(b.isFinishing());
        shadowOf(web).setCanGoBack(false);
        b.onBackPressed();
        assertTrue(b.isFinishing());
    }

    @Test
    public void favouritesAddListEditRemoveAndLimit() throws Exception {
        APP_browser b = Host.browser("http://example.com/fav");
        Host.menu(b, "添加收藏");
        assertEquals("已添加到收藏", ShadowToast.getTextOfLatestToast());
        // Adding the same page a second time gives the already-present toast instead of a second
        // entry.
        Host.menu(b, "添加收藏");
        assertEquals("已在收藏中", ShadowToast.getTextOfLatestToast());

        Host.menu(b, "收藏夹");
        AlertDialog list = Host.dialog();
        // A long press opens the chooser, where item 0 edits and item 1 deletes.
        list.getListView().getOnItemLongClickListener().onItemLongClick(null, null, 0, 0);
        shadowOf(Host.dialog()).clickOnItem(0); // 编辑
        Host.fields(Host.dialog()).get(0).setText("示例");
        Host.fields(Host.dialog()).get(1).setText("http://example.com/edited");
        Host.button(DialogInterface.BUTTON_POSITIVE);
        JSONObject fav = store().favorites().get(0);
        assertEquals("示例", fav.getString("name"));
        assertEquals("http://example.com/edited", fav.getString("url"));

        Host.menu(b, "收藏夹");
        shadowOf(Host.dialog()).clickOnItem(0);
        assertEquals("http://example.com/edited", shadowOf(jWebView.getLastCreatedWebView()).getLastLoadedUrl());
        Host.menu(b, "收藏夹");
        Host.dialog().getListView().getOnItemLongClickListener().onItemLongClick(null, null, 0, 0);
        shadowOf(Host.dialog()).clickOnItem(1); // 删除
        assertTrue(store().favorites().isEmpty());

        // Filling the list to MAX_FAVORITES through the store makes the next add from the menu
        // report the limit of 10.
        for (int i = 0; i < BrowserStore.MAX_FAVORITES; i++) store().addFavorite("f" + i, "http://example.com/f" + i);
        Host.menu(b, "添加收藏");
        assertEquals("收藏已满（最多 10 个）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsShowAndSaveApiBaseAndTestUrl() {
        APP_browser b = Host.browser("http://example.com/");
        Host.menu(b, "设置");
        // With nothing saved, the form shows the store's default API base and test URL.
        assertEquals("http://127.0.0.1:8080/ucm/", Host.fields(Host.dialog()).get(0).getText().toString());
        assertEquals("https://www.baidu.com", Host.fields(Host.dialog()).get(1).getText().toString());
        Host.fields(Host.dialog()).get(0).setText("http://127.0.0.1:9/api/");
        Host.fields(Host.dialog()).get(1).setText("http://test.example/");
        Host.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1:9/api/", store().getApiBase());
        assertEquals("http://test.example/", store().getTestUrl());
    }

    @Test
    public void webTestIntentRunsItsCommandInTheLastWebView() {
        Host.browser("http://example.com/");
        ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
        // The quotes and non-ASCII text check that the text reaches the script as a JSON-quoted
        // literal.
        String text = "确定 \"it's\"";
        app.newIntent(new Intent("com.mx30.main.ucmobile.WEB_TEST").putExtra("click_text", text));
        String script = shadowOf(jWebView.getLastCreatedWebView()).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("find(" + JSONObject.quote(text) + ",true)"));
        assertTrue(script.contains("e.click()"));

        app.newIntent(new Intent("com.mx30.main.ucmobile.WEB_TEST").putExtra("anchor_text", "张三").putExtra("target_text", "删除"));
        script = shadowOf(jWebView.getLastCreatedWebView()).getLastEvaluatedJavascript();
        // anchor_text together with target_text selects ClickRelatedText. The last NAS_TEST entry
        // confirms that the command was dispatched.
        assertTrue(script, script.contains("find(\"张三\",true)") && script.contains("!==\"删除\""));
        assertEquals("command dispatched", Host.log("NAS_TEST").get(Host.log("NAS_TEST").size() - 1));
    }

    @Test
    public void webTestIntentWithNoWebViewSaysSo() {
        ActivityController<APP_browser> b = Robolectric.buildActivity(APP_browser.class, new Intent()).setup();
        // Destroying the only browser clears the last-created view, so App logs that there is no
        // view.
        b.destroy();
        ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
        app.newIntent(new Intent("com.mx30.main.ucmobile.WEB_TEST").putExtra("dump_text", "1"));
        assertNull(jWebView.getLastCreatedWebView());
        assertEquals("no WebView", Host.log("NAS_TEST").get(0));
    }
}
