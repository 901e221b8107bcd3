package com.mx32.main.ucmobile;

import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * 给 WebView 设置或清除代理，并支持连通性测试（PAC / HTTP / SOCKS5）。
 * 优先使用 ProxyController，失败时回落到旧版方式。
 */
public class ProxySupport {
    private static final String TAG = "ProxySupport";
    /**
     * Set true by a successful apply or legacy call. clear sets it false even when clearing threw.
     */
    public static boolean applied = false;

    /**
     * Returns false only when both the ProxyController path and legacy fail. p must be non-null.
     */
    public static synchronized boolean apply(JSONObject p) {
        try {
            // A missing class or method throws here and ends in the catch, which tries legacy.
            Class<?> ProxyCtl = Class.forName("androidx.webkit.ProxyController");
            Object ctl = ProxyCtl.getMethod("getInstance").invoke(null);

            Class<?> ProxyCfg = Class.forName("androidx.webkit.ProxyConfig");
            Class<?> Builder = Class.forName("androidx.webkit.ProxyConfig$Builder");
            Object b = Builder.getConstructor().newInstance();

            // Lowercased, so "HTTP" or "Socks5" also match. When type is absent it defaults to
            // http.
            String type = p.optString("type", "http").toLowerCase();
            if (type.equals("pac")) {
                Builder.getMethod("addPacUrl", String.class).invoke(b, p.optString("pacUrl"));
            } else {
                String rule = type + "://" + p.optString("host") + ":" + p.optInt("port");
                Log.i(TAG,"apply proxy rule-1: "+rule);
                Builder.getMethod("addProxyRule", String.class).invoke(b, rule);
                // 本机地址不走代理
                for (String bp : new String[]{"127.0.0.1", "localhost", "::1"}) {
                    Builder.getMethod("addBypassRule", String.class).invoke(b, bp);
                }
            }
            Object cfg = Builder.getMethod("build").invoke(b);
            // Runs the completion callback directly on whichever thread delivers it.
            Executor exec = new Executor() {
                @Override
                public void execute(Runnable r) { r.run(); }
            };
            Method m = ProxyCtl.getMethod("setProxyOverride",
                    ProxyCfg, Executor.class, Runnable.class);
            // The completion Runnable is empty, so true means the override call returned without
            // throwing, not that it took effect.
            m.invoke(ctl, cfg, exec, new Runnable() { @Override public void run() {} });
            applied = true;
            Log.i(TAG, "proxy applied: " + p.optString("type", "http") + " "
                    + p.optString("host") + ":" + p.optInt("port"));
            return true;
        } catch (Throwable t) {
            // Any Throwable, including reflection and invocation errors, leads to the legacy
            // attempt.
            Log.w(TAG, "ProxyController failed, try legacy", t);
            return legacy(p);
        }
    }

    public static synchronized void clear() {
        try {
            Class<?> ProxyCtl = Class.forName("androidx.webkit.ProxyController");
            Object ctl = ProxyCtl.getMethod("getInstance").invoke(null);
            Executor exec = new Executor() {

            public void execute(Runnable r) { r.run(); }
            };
            Method m = ProxyCtl.getMethod("clearProxyOverride", Executor.class, Runnable.class);
            m.invoke(ctl, exec, new Runnable() { @Override public void run() {} });
        } catch (Throwable ignored) {}
        // Runs even when the reflective clear threw.
        applied = false;
    }

    // 老版本 WebView 旁路
    private static boolean legacy(JSONObject p) {
        try {
            // Uses only host and port and ignores type and pacUrl. A PAC profile with no host
            // gives the rule ":0".
            String rule = p.optString("host") + ":" + p.optInt("port");
            Log.i(TAG,"apply proxy rule-2: "+rule);
            Class<?> f = Class.forName("androidx.webkit.WebViewFactory");
            Object prov = f.getMethod("getProvider").invoke(null);
            Object st = prov.getClass().getMethod("getStatics").invoke(prov);
            st.getClass().getMethod("setProxyOverride", String.class).invoke(st, rule);
            applied = true;
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "legacy proxy unavailable", t);
            return false;
        }
    }

    // ================= 连通性测试 =================
    public static class TestResult {
        /**
         * True only when the chosen check finished without throwing.
         */
        public boolean ok;
        /**
         * Success text, or the exception message, or the exception's toString when the message is
         * null.
         */
        public String detail = "";
        /**
         * Wall-clock time from the start of the check, measured on failure too.
         */
        public long costMs;
    }

    /**
     * Anything other than pac or socks5, including https or an unknown type, is tested as an HTTP
     * proxy with CONNECT.
     */
    public static TestResult test(JSONObject p, String testUrl) {
        TestResult r = new TestResult();
        long t0 = System.currentTimeMillis();
        String type = p.optString("type", "http").toLowerCase();
        try {
            if (type.equals("pac")) testPac(p.optString("pacUrl"));
            else if (type.equals("socks5")) testSocks(p, testUrl);
            else testHttp(p, testUrl);
            r.ok = true; r.detail = "连接成功";
        } catch (Exception e) {
            r.ok = false; r.detail = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        r.costMs = System.currentTimeMillis() - t0;
        return r;
    }

    /** 直连测试：验证当前网络能否直接访问测试地址，用于和代理测试对比 */
    public static TestResult testDirect(String testUrl) {
        TestResult r = new TestResult();
        long t0 = System.currentTimeMillis();
        try {
            // Follows redirects and counts any final status below 400 as success. The connect and
            // read timeouts are 8 s each.
            httpGetCode(testUrl, 8000);
            r.ok = true; r.detail = "直连网络正常";
        } catch (Exception e) {
            r.ok = false; r.detail = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        r.costMs = System.currentTimeMillis() - t0;
        return r;
    }

    // PAC：下载脚本能返回 HTTP 200 且包含 FindProxyForURL 即算有效
    private static void testPac(String pacUrl) throws Exception {
        // Empty or null pacUrl fails before any network access.
        if (pacUrl == null || pacUrl.length() == 0) throw new Exception("PAC 地址为空");
        HttpURLConnection conn = (HttpURLConnection) new URL(pacUrl).openConnection();
        conn.setConnectTimeout(6000); conn.setReadTimeout(8000);
        int code = conn.getResponseCode();
        if (code != 200) { conn.disconnect(); throw new Exception("PAC 下载失败 HTTP " + code); }
        InputStream in = conn.getInputStream();
        byte[] buf = new byte[4096]; int n; StringBuilder sb = new StringBuilder();
        while ((n = in.read(buf)) > 0 && sb.length() < 64 * 1024) sb.append(new String(buf, 0, n, "UTF-8"));
        in.close(); conn.disconnect();
        if (!sb.toString().contains("FindProxyForURL")) throw new Exception("PAC 内容无效（缺少 FindProxyForURL）");
    }

    // HTTP 代理：建立到代理的隧道能拿到 200
    private static void testHttp(JSONObject p, String testUrl) throws Exception {
        String host = p.optString("host"); int port = p.optInt("port");
        if (host.length() == 0 || port <= 0) throw new Exception("代理地址或端口无效");
        // An empty or null testUrl falls back to the built-in test address.
        URL u = new URL(testUrl == null || testUrl.length() == 0 ? "https://www.baidu.com" : testUrl);
        Socket s = new Socket(); s.connect(new InetSocketAddress(host, port), 6000);
        s.setSoTimeout(8000);
        OutputStream out = s.getOutputStream(); InputStream in = s.getInputStream();
        String auth = "";
        String user = p.optString("user"), pass = p.optString("pass");
        // Basic credentials are sent only when user is non-empty. pass may be empty.
        if (user.length() > 0) auth = "Proxy-Authorization: Basic " +
                Base64.encodeToString((user + ":" + pass).getBytes("UTF-8"), Base64.NO_WRAP) + "\r\n";
        // A URL without an explicit port uses its scheme default, so https gives 443.
        int tp = (u.getPort() > 0) ? u.getPort() : u.getDefaultPort();
        String req = "CONNECT " + u.getHost() + ":" + tp + " HTTP/1.1\r\n" +
                "Host: " + u.getHost() + "\r\n" + auth + "\r\n";
        String line;
        // Only the status line is read. The finally closes the socket whether the write or the
        // read fails.
        try { out.write(req.getBytes("UTF-8")); out.flush(); line = readLine(in); } finally { s.close(); }
        // The leading space matches a status such as "HTTP/1.1 200 Connection established".
        if (line == null || !line.contains(" 200"))
            throw new Exception("代理 CONNECT 失败: " + (line == null ? "无响应" : line));
    }

    // SOCKS5（RFC1928/1929）：握手 + CONNECT 目的主机能成功
    private static void testSocks(JSONObject p, String testUrl) throws Exception {
        String host = p.optString("host"); int port = p.optInt("port");
        if (host.length() == 0 || port <= 0) throw new Exception("代理地址或端口无效");
        URL u = new URL(testUrl == null || testUrl.length() == 0 ? "https://www.baidu.com" : testUrl);
        Socket s = new Socket(); s.connect(new InetSocketAddress(host, port), 6000);
        try {
            s.setSoTimeout(8000);
            OutputStream out = s.getOutputStream(); InputStream in = s.getInputStream();
            String user = p.optString("user"), pass = p.optString("pass");
            boolean auth = user.length() > 0;
            // Greeting offers exactly one method: 0x02 (username/password) when user is set,
            // otherwise 0x00 (no authentication).
            out.write(new byte[]{0x05, 0x01, (byte) (auth ? 0x02 : 0x00)}); out.flush();
            int ver = in.read(), method = in.read();
            if (ver != 0x05) throw new Exception("非 SOCKS5 响应");
            // The server may pick 0x00 even when credentials were offered. That is accepted and
            // authentication is skipped.
            if (method == 0x02) {
                byte[] ub = user.getBytes("UTF-8"), pb = pass.getBytes("UTF-8");
                // Sub-negotiation layout: version 1, user length, user bytes, pass length, pass
                // bytes. Each length takes one byte.
                byte[] auth2 = new byte[3 + ub.length + pb.length];
                auth2[0] = 0x01; auth2[1] = (byte) ub.length;
                System.arraycopy(ub, 0, auth2, 2, ub.length);
                auth2[2 + ub.length] = (byte) pb.length;
                System.arraycopy(pb, 0, auth2, 3 + ub.length, pb.length);
                out.write(auth2); out.flush();
                // The reply must be 0x01 then 0x00. When the first byte differs, the second is not
                // read.
                if (in.read() != 0x01 || in.read() != 0x00) throw new Exception("SOCKS5 用户名密码认证失败");
            } else if (method != 0x00) {
                throw new Exception("SOCKS5 无可用的认证方式 (method=" + method + ")");
            }
            byte[] d = u.getHost().getBytes("UTF-8");
            int tp = (u.getPort() > 0) ? u.getPort() : u.getDefaultPort();
            // CONNECT by domain name (address type 3), so the proxy resolves the host. The 7
            // counts 4 header bytes, 1 length byte and 2 port bytes.
            byte[] req = new byte[7 + d.length];
            req[0] = 0x05; req[1] = 0x01; req[2] = 0x00; req[3] = 0x03; req[4] = (byte) d.length;
            System.arraycopy(d, 0, req, 5, d.length);
            // Port is big-endian: 443 becomes 0x01, 0xBB.
            req[5 + d.length] = (byte) (tp >> 8); req[6 + d.length] = (byte) (tp & 0xff);
            out.write(req); out.flush();
            byte[] rep = new byte[4]; readFully(in, rep);
            if (rep[1] != 0x00) throw new Exception("SOCKS5 连接目标失败 (rep=" + (rep[1] & 0xff) + ")");
            // Bound-address length is 4 for IPv4, 16 for IPv6, or else read from a length byte for
            // a domain. The extra 2 bytes are the port, drained so the reply is fully consumed.
            int atyp = rep[3] & 0xff; int skip = (atyp == 0x01) ? 4 : (atyp == 0x04) ? 16 : in.read();
            byte[] tmp = new byte[skip + 2]; readFully(in, tmp);
        } finally { s.close(); }
    }

    /**
     * Throws for a status of 400 or more. testDirect ignores the returned code.
     */
    private static int httpGetCode(String u, int timeout) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
        conn.setConnectTimeout(timeout); conn.setReadTimeout(timeout); conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode(); conn.disconnect();
        if (code >= 400) throw new Exception("HTTP " + code);
        return code;
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder(); int c;
        // Reads byte by byte until newline, end of stream, a zero byte, or more than 512
        // characters. Each byte becomes one char.
        while ((c = in.read()) > 0 && c != '\n') { sb.append((char) c); if (sb.length() > 512) break; }
        // Null when nothing was read, which testHttp reports as no response.
        if (sb.length() == 0) return null;
        return sb.toString().trim();
    }

    private static void readFully(InputStream in, byte[] b) throws Exception {
        int off = 0;
        while (off < b.length) {
            // read can return fewer bytes than asked, so the loop continues until the array is
            // full.
            int n = in.read(b, off, b.length - off);
            if (n < 0) throw new Exception("连接中断");
            off += n;
        }
    }
}
