/*
 * Checks the browser's proxy features against loopback servers: choosing a device from the
 * UcmStandInServer device list, API errors, a hand-entered profile, and the HTTP, SOCKS5 and PAC
 * checks of ProxySupport.test. Each UI test opens the browser through Host, taps the menu entry
 * 代理渠道 or 代理测试, works the dialogs, then reads back what BrowserStore saved and what the servers
 * saw. The peer helper gives a test a one-connection server thread whose port goes into the
 * profile or request JSON, and head reads the HTTP request head such a server receives.
 */
package com.mx32.main.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.mx32.main.ucmobile.APP_browser;
import com.mx32.main.ucmobile.BrowserStore;
import com.mx32.main.ucmobile.ProxySupport;
import com.mx32.main.ucmobile.UcmApi;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ucmserver.UcmStandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    /**
     * Set by tests that need the device API; stop closes it after each test, even a failing one,
     * so a test that stops it itself must leave it null.
     */
    private UcmStandInServer ucm;

    @After
    public void stop() {
        if (ucm != null) ucm.stop();
    }

    private interface Peer { void talk(InputStream in, OutputStream out) throws Exception; }

    /** A one-connection server on loopback that answers as the peer says; gives its port. */
    private static int peer(Peer p) throws Exception {
        // Port 0 lets the system pick a free port, and binding before the thread starts means the
        // port is known and a connection can queue before accept runs.
        ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Both sockets close after the one exchange and any exception is dropped, so a peer
            // that fails shows only as the client's own failure or wait.
            try (ServerSocket s = ss; Socket c = s.accept()) {
                p.talk(c.getInputStream(), c.getOutputStream());
            } catch (Exception ignored) {
            }
        }).start();
        return ss.getLocalPort();
    }

    /**
     * Reads one byte at a time until the blank line that ends an HTTP head, so nothing after it is
     * consumed.
     */
    private static String head(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().endsWith("\r\n\r\n")) sb.append((char) in.read());
        return sb.toString();
    }

    /**
     * Records the request head into seen and answers with the status line and an empty header
     * block, such as "HTTP/1.1 200 OK\r\n\r\n"; it forwards nothing.
     */
    private static int httpProxy(String status, StringBuilder seen) throws Exception {
        return peer((in, out) -> {
            seen.append(head(in));
            out.write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        });
    }

    private static JSONObject profile(String type, int port) throws Exception {
        return new JSONObject().put("type", type).put("host", "127.0.0.1").put("port", port);
    }

    @Test
    public void choosingADeviceSetsItsKeySelectsItAndAppliesSocks5OnTheProxyPort() throws Exception {
        ucm = new UcmStandInServer(0, UcmStandInServer.deviceFile());
        // proxy_port 1080 here is where the expected socks5 device profile points.
        APP_browser b = Host.browser("{\"url\":\"http://example.com/\",\"api_base\":\"" + ucm.base() + "\",\"proxy_port\":1080}");
        Host.menu(b, "代理渠道");
        // Item 2 loads the devices from api_base in the background, so the next step waits until
        // the list shows both; item 1 is then the device with dev_id 104.
        shadowOf(Host.dialog()).clickOnItem(2);
        Host.await(() -> Host.dialog().getListView() != null && Host.dialog().getListView().getCount() == 2);
        shadowOf(Host.dialog()).clickOnItem(1);
        Host.await(() -> "代理未生效".equals(ShadowToast.getTextOfLatestToast()));

        // The key the server got for device 104 is the uplink string base64-encoded twice.
        assertEquals(UcmApi.base64Encode(UcmApi.base64Encode("k104-uplink:xx@gw104.ucm.local")), ucm.uplinkKeys().get("104"));
        assertEquals(104, new UcmApi(ucm.base()).proxyInfo().getJSONObject("selected").getInt("dev_id"));
        BrowserStore store = new BrowserStore(RuntimeEnvironment.getApplication());
        assertEquals("device", store.getPageChannel(0));
        assertEquals(profile("socks5", 1080).toString(), store.getDeviceProfile().toString());
    }

    @Test
    public void anApiErrorShowsItsMessageAndKeepsTheChannel() throws Exception {
        ucm = new UcmStandInServer(0, "[]");
        // Appending nothing/ to the base makes the request miss on the server, which gives the
        // HTTP 404 in the dialog.
        APP_browser b = Host.browser("{\"url\":\"http://example.com/\",\"channel\":\"auto\",\"api_base\":\"" + ucm.base() + "nothing/\"}");
        Host.menu(b, "代理渠道");
        shadowOf(Host.dialog()).clickOnItem(2);
        Host.await(() -> "接口错误".contentEquals(shadowOf(Host.dialog()).getTitle()));
        assertTrue(shadowOf(Host.dialog()).getMessage().toString().startsWith("HTTP 404"));
        assertEquals("auto", new BrowserStore(RuntimeEnvironment.getApplication()).getPageChannel(0));
    }

    @Test
    public void manualProfileIsEditedSavedAndAppliedThenTestedWithTheDirectNetwork() throws Exception {
        StringBuilder seen = new StringBuilder();
        int proxy = httpProxy("200 Connection established", seen);
        // The site's URL reaches the browser as test_url inside the opt string, JSON nested in
        // JSON, hence the doubled escapes.
        int site = peer((in, out) -> { head(in); out.write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes()); });
        APP_browser b = Host.browser("{\"url\":\"http://example.com/\",\"opt\":\"{\\\"test_url\\\":\\\"http://127.0.0.1:" + site + "/t\\\"}\"}");
        Host.menu(b, "代理渠道");
        // Item 1 opens the manual form, whose four fields are filled in order as host, port, user
        // and password; the type is never typed, so http comes from the form.
        shadowOf(Host.dialog()).clickOnItem(1);
        Host.fields(Host.dialog()).get(0).setText("127.0.0.1");
        Host.fields(Host.dialog()).get(1).setText(String.valueOf(proxy));
        Host.fields(Host.dialog()).get(2).setText("u");
        Host.fields(Host.dialog()).get(3).setText("p");
        Host.button(DialogInterface.BUTTON_POSITIVE);
        BrowserStore store = new BrowserStore(RuntimeEnvironment.getApplication());
        assertEquals("manual", store.getPageChannel(0));
        assertEquals("http", store.getManualProfile().getString("type"));
        assertEquals("代理未生效", ShadowToast.getTextOfLatestToast());

        Host.menu(b, "代理测试");
        Host.await(() -> shadowOf(Host.dialog()).getTitle().toString().startsWith("代理测试"));
        String shown = shadowOf(Host.dialog()).getMessage().toString();
        // The direct line comes from the site peer, which the proxy peer never contacts.
        assertTrue(shown, shown.startsWith("代理（http）：成功\n连接成功\n耗时 ") && shown.contains("直连：成功\n直连网络正常"));
        // The proxy saw a CONNECT to the site's port with the Basic credentials of user u and
        // password p.
        assertTrue(seen.toString(), seen.toString().startsWith("CONNECT 127.0.0.1:" + site + " HTTP/1.1\r\n")
                && seen.toString().contains("Proxy-Authorization: Basic dTpw\r\n"));
    }

    @Test
    public void devicesDropOfflineAndKeylessOnesAndReadAWrappedList() throws Exception {
        String file = UcmStandInServer.deviceFile();
        // The same device file is read bare and inside a data object, and both readings give the
        // same two devices.
        for (String list : new String[]{file, "{\"data\":[" + file + "]}"}) {
            ucm = new UcmStandInServer(0, list);
            List<UcmApi.Device> devices = new UcmApi(ucm.base()).devices();
            assertEquals(2, devices.size());
            assertEquals("101", devices.get(0).id);
            assertEquals(104, devices.get(1).dev_id);
            ucm.stop();
        }
        // Each pass stopped its own server, so clearing ucm keeps stop from closing the last one
        // again.
        ucm = null;
    }

    @Test
    public void httpProxyTestPassesOn200AndFailsOn407() throws Exception {
        StringBuilder seen = new StringBuilder();
        // An https URL with no port gives a CONNECT to port 443. seen is shared, so this check
        // runs before the second proxy appends to it.
        assertTrue(ProxySupport.test(profile("http", httpProxy("200 OK", seen)), "https://example.com").ok);
        assertTrue(seen.toString().startsWith("CONNECT example.com:443 HTTP/1.1\r\n"));
        ProxySupport.TestResult r = ProxySupport.test(profile("http", httpProxy("407 Proxy Authentication Required", seen)), "https://example.com");
        assertFalse(r.ok);
        assertEquals("代理 CONNECT 失败: HTTP/1.1 407 Proxy Authentication Required", r.detail);
    }

    @Test
    public void socks5ProxyTestAuthenticatesWithUserAndPassword() throws Exception {
        StringBuilder seen = new StringBuilder();
        // Reads the 3-byte greeting, picks method 2, reads the user and password, each after its
        // length byte, then the connect request: five bytes ending in the host length, the host,
        // and a two-byte big-endian port.
        int port = peer((in, out) -> {
            DataInputStream d = new DataInputStream(in);
            byte[] greet = new byte[3]; d.readFully(greet);
            out.write(new byte[]{5, 2});
            d.readByte(); byte[] u = new byte[d.readByte()]; d.readFully(u);
            byte[] p = new byte[d.readByte()]; d.readFully(p);
            seen.append(new String(u)).append(':').append(new String(p));
            out.write(new byte[]{1, 0});
            byte[] req = new byte[5]; d.readFully(req);
            byte[] host = new byte[req[4] + 2]; d.readFully(host);
            // 8080 arrives as 0x1F and 0x90, and (0x1F << 8) | 0x90 gives 8080 back.
            seen.append(' ').append(new String(host, 0, host.length - 2)).append(':').append(((host[host.length - 2] & 0xff) << 8) | (host[host.length - 1] & 0xff));
            out.write(new byte[]{5, 0, 0, 1, 127, 0, 0, 1, 0x04, 0x38});
        });
        ProxySupport.TestResult r = ProxySupport.test(profile("socks5", port).put("user", "alice").put("pass", "s3cret"), "http://example.com:8080/");
        assertTrue(r.detail, r.ok);
        assertEquals("alice:s3cret example.com:8080", seen.toString());
    }

    @Test
    public void pacWithoutFindProxyForUrlFails() throws Exception {
        // The body var x=1;\n is exactly the 9 bytes Content-Length names, and it has no
        // FindProxyForURL.
        int port = peer((in, out) -> { head(in); out.write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\nConnection: close\r\n\r\nvar x=1;\n".getBytes()); });
        ProxySupport.TestResult r = ProxySupport.test(new JSONObject().put("type", "pac").put("pacUrl", "http://127.0.0.1:" + port + "/p.pac"), "");
        assertFalse(r.ok);
        assertEquals("PAC 内容无效（缺少 FindProxyForURL）", r.detail);
    }
}
