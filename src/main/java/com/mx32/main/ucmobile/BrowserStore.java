/*
 * Stores browser state in one private SharedPreferences file: the last URL, a channel per tab,
 * manual and device proxy profiles as JSON text, the API and test addresses, and favorites and
 * history as JSON arrays. Each list change reads the whole array through arr, edits or rebuilds it
 * in memory, and writes the full string back with apply. Writes are therefore asynchronous, and
 * the last call wins. Stored JSON that cannot be parsed reads as an empty list, or as a null
 * profile.
 */
package com.mx32.main.ucmobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 浏览器本地数据：收藏夹、历史记录、上次页面、渠道、代理配置(manual/device)、API地址、测试地址
 */
public class BrowserStore {
    private final SharedPreferences sp;
    /**
     * Favorites cap: addFavorite refuses a new entry once the stored array already holds this
     * many.
     */
    public static final int MAX_FAVORITES = 10;
    /**
     * History cap: addHistory keeps the new entry plus at most 19 older ones.
     */
    public static final int MAX_HISTORY = 20;
    /**
     * Default returned by getPageChannel for a tab whose channel was never set.
     */
    public static final String CH_AUTO = "auto";
    public static final String CH_MANUAL = "manual";
    public static final String CH_DEVICE = "device";

    public BrowserStore(Context ctx) {
        sp = ctx.getSharedPreferences("app_browser", Context.MODE_PRIVATE);
    }

    // ---------- 通用 ----------
    public String getLastUrl() { return sp.getString("last_url", ""); }
    public void setLastUrl(String u) { sp.edit().putString("last_url", u).apply(); }

    // ---------- 页面渠道（auto/manual/device） ----------
    public String getPageChannel(int tabId) { return sp.getString("channel.tab" + tabId, CH_AUTO); }
    /**
     * Each tab has its own key, "channel.tab" plus the id, so tab 3 uses channel.tab3. ch is not
     * checked against the three constants.
     */
    public void setPageChannel(int tabId, String ch) { sp.edit().putString("channel.tab" + tabId, ch).apply(); }

    // ---------- 代理配置 ----------
    /** 手动配置 */
    public JSONObject getManualProfile() { return obj("profile.manual"); }
    public void setManualProfile(JSONObject o) {
        // Storing null removes the key, so getManualProfile then returns null.
        sp.edit().putString("profile.manual", o == null ? null : o.toString()).apply();
    }

    /** 设备代理配置 */
    public JSONObject getDeviceProfile() { return obj("profile.device"); }
    public void setDeviceProfile(JSONObject o) {
        // Same null-removes-key behaviour as the manual profile.
        sp.edit().putString("profile.device", o == null ? null : o.toString()).apply();
    }

    // ---------- API 地址 ----------
    public String getApiBase() {
        return sp.getString("api_base", "http://127.0.0.1:8080/ucm/");
    }
    public void setApiBase(String u) { sp.edit().putString("api_base", u).apply(); }

    // ---------- 测试地址 ----------
    public String getTestUrl() {
        return sp.getString("test_url", "https://www.baidu.com");
    }
    public void setTestUrl(String u) { sp.edit().putString("test_url", u).apply(); }

    // ---------- 收藏夹 ----------
    public List<JSONObject> favorites() { return list(arr("favorites")); }
    /**
     * Returns 0 when the entry is added, 1 when the URL already exists ignoring case, and 2 when
     * the list is full. The duplicate check runs first, so a known URL reports 1 even at the cap.
     * A JSON error while building the entry is swallowed and still returns 0.
     */
    public int addFavorite(String name, String url) {
        JSONArray a = arr("favorites");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // url must be non-null, because equalsIgnoreCase is called on it.
            if (o != null && url.equalsIgnoreCase(o.optString("url"))) return 1; // 已收藏过
        }
        if (a.length() >= MAX_FAVORITES) return 2; // 已达上限
        try {
            JSONObject o = new JSONObject();
            o.put("name", name); o.put("url", url); a.put(o);
            sp.edit().putString("favorites", a.toString()).apply();
        } catch (Exception ignored) {}
        return 0;
    }
    public void removeFavorite(int idx) {
        JSONArray a = arr("favorites"); JSONArray b = new JSONArray();
        // An idx outside 0..length-1 copies every element, so the list is rewritten unchanged.
        for (int i = 0; i < a.length(); i++) if (i != idx) b.put(a.opt(i));
        sp.edit().putString("favorites", b.toString()).apply();
    }
    public void updateFavorite(int idx, String name, String url) {
        // optJSONObject gives null for an out-of-range index, so a bad idx does nothing. Otherwise
        // the object is edited in place inside a, and a is saved.
        JSONArray a = arr("favorites"); JSONObject o = a.optJSONObject(idx);
        if (o == null) return;
        try { o.put("name", name); o.put("url", url);
            sp.edit().putString("favorites", a.toString()).apply(); } catch (Exception ignored) {}
    }

    // ---------- 历史记录 ----------
    public List<JSONObject> history() { return list(arr("history")); }
    public void addHistory(String title, String url) {
        // b is built fresh with the new visit first, followed by surviving older entries.
        JSONArray a = arr("history"); JSONArray b = new JSONArray();
        try {
            JSONObject o = new JSONObject();
            o.put("title", title == null || title.isEmpty() ? url : title);
            o.put("url", url); o.put("time", System.currentTimeMillis());
            b.put(o); // 新的放最前
        } catch (Exception ignored) {}
        // Copying stops once b holds MAX_HISTORY entries. Example: with 20 stored entries, none
        // matching url, b gets the new one plus the first 19, and the oldest is dropped.
        for (int i = 0; i < a.length() && b.length() < MAX_HISTORY; i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            // An earlier visit to the same URL, ignoring case, is skipped, so the page moves to
            // the top instead of appearing twice.
            if (url.equalsIgnoreCase(o.optString("url"))) continue; // 去重
            b.put(o);
        }
        sp.edit().putString("history", b.toString()).apply();
    }
    public void removeHistory(int idx) {
        JSONArray a = arr("history"); JSONArray b = new JSONArray();
        for (int i = 0; i < a.length(); i++) if (i != idx) b.put(a.opt(i));
        sp.edit().putString("history", b.toString()).apply();
    }
    /**
     * Removing the key makes arr return an empty array afterwards.
     */
    public void clearHistory() { sp.edit().remove("history").apply(); }

    // ---------- 内部 ----------
    private JSONObject obj(String k) {
        // Returns null for a missing key or unparseable text, so profile callers must check for
        // null.
        try { String s = sp.getString(k, null); return s == null ? null : new JSONObject(s); }
        catch (Exception e) { return null; }
    }
    private JSONArray arr(String k) {
        // Never returns null: missing or corrupt data gives an empty array, so the list methods
        // can loop without checks.
        try { String s = sp.getString(k, null); return s == null ? new JSONArray() : new JSONArray(s); }
        catch (Exception e) { return new JSONArray(); }
    }
    private List<JSONObject> list(JSONArray a) {
        List<JSONObject> r = new ArrayList<>();
        // Non-object elements are skipped, so positions in the returned list can differ from the
        // stored indexes used by removeFavorite, updateFavorite and removeHistory.
        for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) r.add(o); }
        return r;
    }
}
