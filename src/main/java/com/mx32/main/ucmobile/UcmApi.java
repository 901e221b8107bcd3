/*
 * Wraps a local HTTP service rooted at a base URL. Each public method builds a URL or JSON body,
 * sends it through httpGet or httpPost, and parses the reply with org.json. devices() posts a
 * kv-get command and accepts either an object holding an array or a bare array. It turns each
 * online entry that has svr_params.dt_102 into a Device whose key is Base64 text. The base string
 * is the only state kept; each request opens and disconnects its own connection.
 */
package com.mx32.main.ucmobile;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UcmApi {
    public static final String DEFAULT_API_BASE = "http://127.0.0.1:8080/ucm/";
    public static final String PATH_PROXY_INFO = "proxy/info";
    public static final String PATH_DEVICES = "proxy/devices";
    public static final String PATH_SELECT = "proxy/select";

    private final String base;

    public UcmApi(String base) {
        // A null or blank base falls back to DEFAULT_API_BASE. Paths are appended with no
        // separator, so a custom base needs a trailing "/" like the default.
        this.base = (base == null || base.trim().length() == 0) ? DEFAULT_API_BASE : base.trim();
    }

    public JSONObject proxyInfo() throws Exception {
        return new JSONObject(httpGet(base + PATH_PROXY_INFO));
    }

    public List<Device> devices() throws Exception {
        String postData = "{\"cmd\":\"kv-get\",\"data\":\"web.ykzp.cur.dev.list\"}";
        String raw = httpPost(base+"@func/call", postData);
        JSONArray arr;
        // The reply is trimmed so that its first character decides between parsing an object and
        // parsing a bare array.
        raw = raw.trim ();
        if (raw.startsWith ("{"))
        {
            JSONObject root = new JSONObject(raw);
            // The keys are tried in order devices, list, data, and the first one holding an array
            // wins.
            arr= root.optJSONArray("devices");
            if (arr == null) arr = root.optJSONArray("list");
            if (arr == null) arr = root.optJSONArray("data");

            // the list may come wrapped in an outer array
            if (arr != null && arr.length ()>0)
            {
                // Only the first element is checked; for example [[{a},{b}], x] becomes [{a},{b}],
                // and x is dropped.
                Object opt= arr.opt (0);
                if (opt instanceof JSONArray)
                    arr = (JSONArray) opt;
            }
        }
        else
        {
            arr = new JSONArray(raw);
        }
        // An object with none of the three keys yields an empty list, not null.
        if (arr == null) arr = new JSONArray();

        List<Device> out = new ArrayList<Device>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // A missing status or a non-numeric one gives 0, so the entry is skipped as offline.
            int online=pickInt (o,"online","is_online","status");
            if (online<=0) continue;
            Device d = new Device();
            // "id" is used here only when both dev_id and deviceId are absent.
            d.dev_id = pickInt (o,"dev_id","deviceId","id");
            d.id     = pick(o, "id", "deviceId", "devId", "dev_id", "uid");
            d.name   = pick(o, "name", "dev_text","deviceName", "title");
            d.online = online;

            JSONObject svr_params = o.optJSONObject("svr_params");
            JSONObject dt_102=null;
            if (svr_params!=null)
                dt_102=svr_params.optJSONObject("dt_102");
            // Online entries without svr_params.dt_102 are dropped as well.
            if (dt_102==null) continue;

            // For key "k1" and host "h" this gives "k1:xx@h" before encoding; a missing value
            // contributes an empty string.
            d.key = pick (dt_102 ,"key") + ":xx@" + pick(dt_102, "host");
            d.key = base64Encode(d.key);
            out.add(d);
        }
        return out;
    }

    public JSONObject selectDevice(String deviceId) throws Exception {
        return new JSONObject(httpGet(base + PATH_SELECT + "?id=" + URLEncoder.encode(deviceId, "UTF-8")));
    }

    public void set_ens_link(int dev_id, String key) throws Exception {
        // The key is Base64-encoded and separated by one space from set_ens_uplink_key_<dev_id>.
        // The reply is ignored, but a status of 400 or above still throws.
        String postData = "{\"cmd\":\"xsdn_cmd\",\"data\":\"set_ens_uplink_key_"+dev_id+" " + base64Encode(key) + "\"}";
        httpPost(base+"@func/xsdn", postData);
    }

    public static String base64Encode(String value) {
        // Null or empty input returns "" without encoding. NO_WRAP keeps the output on one line so
        // it fits inside the JSON strings built above.
        if (value == null || value.length() == 0) return "";
        try {
            return Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.w("ucm-api-fpc", "base64Encode failed", e);
            return "";
        }
    }

    /**
     * Returns the first key whose value is a non-empty string, or "" when none matches.
     */
    private static String pick(JSONObject o, String... keys) {
        for (String k : keys) {
            String v = o.optString(k, null);
            if (v != null && v.length() > 0) return v;
        }
        return "";
    }

    /**
     * Presence decides, not the value: a present key holding non-numeric text returns 0, and the
     * later keys are not tried.
     */
    private static int pickInt(JSONObject o, String... keys) {
        for (String k : keys) {
            if (o.has (k))
                return o.optInt (k);
        }
        return 0;
    }

    private static String httpGet(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(6000);
        c.setReadTimeout(8000);
        c.setUseCaches(false);

        try {
            int code = c.getResponseCode();
            // For codes of 400 or above the error stream is read so the thrown message carries the
            // body. That stream may be null, which leaves the body empty.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                is.close();
            }

            String body = new String(bo.toByteArray(), "UTF-8");
            if (code >= 400) throw new Exception("HTTP " + code + ": " + body);
            return body;
        } finally { c.disconnect(); }
    }

    private static String httpPost(String u, String postText) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection ();
            c.setConnectTimeout(6000);
            c.setReadTimeout(8000);
            c.setUseCaches(false);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Accept", "application/json, text/plain, */*");
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            byte[] body = (postText == null ? "" : postText).getBytes("UTF-8");
            // The fixed length must be set before getOutputStream connects, and it matches the
            // exact UTF-8 byte count written below.
            c.setFixedLengthStreamingMode(body.length);

            OutputStream os = c.getOutputStream ();
            os.write (body);
            os.flush ();
            os.close ();

            int code = c.getResponseCode();
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                is.close();
            }

            String out = new String(bo.toByteArray(), "UTF-8");
            if (code >= 400) throw new Exception("HTTP " + code + ": " + out);
            return out;
        }
        finally
        {
            if (c != null) c.disconnect();
        }
    }

    /**
     * devices() fills only id, name, dev_id, key and online. scheme, host, port and latency keep
     * these defaults unless set elsewhere.
     */
    public static class Device {
        public String id = "";
        public String name = "";
        public String scheme = "socks5";
        public String host = "127.0.0.1";
        public int dev_id=0;
        public String key = "";
        public int port = 0;
        public int online = 0;
        public int latency = -1;

        public String display() {
            return "📟 " + name;
        }
    }
}
