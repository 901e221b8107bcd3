/*
 * Checks the share-in window: an ACTION_SEND or ACTION_SEND_MULTIPLE intent goes in, and share
 * waits for App to be started again and reads the JSON left in mx_tmp_123.log in the cache
 * directory. The Media provider, registered under media.test, answers the content URIs the tests
 * share, so each URI gives a path or none as the test needs. Text arrives as type text, one stream
 * as file, several as files, and a URI without a path as an empty string.
 */
package com.mx32.main.tests;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.mx32.main.ucmobile.App;
import com.mx32.main.ucmobile.mx.mx_share_in_wnd;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /** The media store's part: each content://media.test/NAME has the file /sdcard/Download/NAME. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A null cursor, as for a URI ending in gone, becomes an empty entry.
            if ("gone".equals(uri.getLastPathSegment())) return null;
            // Like an app's own file provider, content://media.test/app/NAME gives no path column.
            MatrixCursor c = new MatrixCursor(uri.getPathSegments().size() > 1 ? new String[]{"_display_name"} : projection);
            c.addRow(new Object[]{"/sdcard/Download/" + uri.getLastPathSegment()});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Shares the intent in, and gives the JSON handed to App after it has been relaunched. */
    private static JSONObject share(Intent intent) throws Exception {
        Robolectric.buildActivity(mx_share_in_wnd.class, intent).setup();
        // 300 ms of main looper time lets the window finish and start App again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(App.class.getName(), relaunch.getComponent().getClassName());
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mx_tmp_123.log");
        // The file is read as UTF-8, so the Chinese text shared in the first test comes back
        // unchanged.
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
    }

    @Test
    public void sharedTextLandsInTheCacheFileAndAppIsRelaunched() throws Exception {
        JSONObject data = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "你好 https://example.com"));
        assertEquals("share_file_in", data.getString("func"));
        assertEquals("50513", data.getString("key"));
        assertEquals("text", data.getString("type"));
        assertEquals("你好 https://example.com", data.getString("data"));
    }

    @Test
    public void sharedFilesComeAsTheirPaths() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media.test");
        JSONObject one = share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media.test/a.png")));
        assertEquals("file", one.getString("type"));
        assertEquals("/sdcard/Download/a.png", one.getString("data"));

        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.parse("content://media.test/b.pdf"), Uri.parse("content://media.test/c.txt")));
        // Several streams give type files and an array of paths in the order of the URI list.
        JSONObject many = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        assertEquals("files", many.getString("type"));
        assertEquals("[\"\\/sdcard\\/Download\\/b.pdf\",\"\\/sdcard\\/Download\\/c.txt\"]", many.getJSONArray("data").toString());
    }

    @Test
    public void sharedFilesWithoutAPathAreHandedOnEmpty() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media.test");
        // The nested app/ path yields no path column, so this file is handed on as an empty string
        // rather than dropped.
        JSONObject one = share(new Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media.test/app/note.html")));
        assertEquals("file", one.getString("type"));
        assertEquals("", one.getString("data"));

        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.parse("content://media.test/gone"), Uri.parse("content://media.test/d.mp3")));
        JSONObject many = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // The empty entry keeps its place before d.mp3, so positions still match the shared URIs.
        assertEquals("[\"\",\"\\/sdcard\\/Download\\/d.mp3\"]", many.getJSONArray("data").toString());
    }

    @Test
    public void copyToClipPutsTheText() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Called on a window that was never set up, with the application context as the
        // clipboard's source.
        new mx_share_in_wnd().copy_to_clip(ctx, "复制的文字");
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制的文字", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
