/*
 * Receives content that another app shares into this one, records it in a JSON object, writes that
 * JSON to a cache file and then opens this app's own launcher activity. onCreate fills the common
 * fields first. It then picks one handler by action and MIME type; the handler adds "type" and
 * "data" keys, either the text or file paths resolved through getRealPathFromURI. The handlers run
 * synchronously before a delayed runnable is posted, so the shared data object is complete when
 * that runnable serializes it, writes it with writeStringToTempFile, starts the launch intent and
 * finishes.
 */
package com.mx32.main.ucmobile.mx;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mx_share_in_wnd extends Activity {
    private static final String TAG = "fpc_android_share_in";
    /**
     * Created in the constructor, so it exists before onCreate and the handlers write into it; the
     * delayed runnable reads it last.
     */
    private JSONObject data;

    public mx_share_in_wnd() {
        super();
        data = new JSONObject();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        logIntent(intent);
        // JSONObject.put only throws for a null name or a non-finite number, and the exception is
        // swallowed, so a failed put just leaves that key out.
        try {
            data.put("func", "share_file_in");
            data.put("key", "50513");
            data.put("from", intent.getPackage());
        } catch (JSONException e) {
        }
        // The order of the checks matters: "text/plain" goes to handleSendText, while another text
        // type such as "text/html" reaches the third branch and is treated as a file stream.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle text being sent
            } else if (type.startsWith("image/")) { // Handle single image being sent
                handleSendImage(intent);
            } else if (type.startsWith("application/") || type.startsWith("text/") || type.startsWith("audio/")) { // Handle app files being sent
                handleSendApp(intent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/") || type.startsWith("audio/") || type.startsWith("text/") || type.startsWith("application/")) {
                handleSendMultipleFiles(intent); // Handle multiple files being sent
            }
        }
        // Hand the collected share data to the main app via a temp file, then relaunch it
        new Handler().postDelayed(new Runnable(){
            public void run() {
                String PackageName = getPackageName();
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity; then nothing is written or started, but the activity still finishes.
                Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(PackageName);
                if (LaunchIntent != null) {
                    String p = data.toString();
                    Log.i("fpc_android", "JSON: " + p);
                    // The file is written before startActivity so the launched activity can read
                    // it.
                    writeStringToTempFile(p);
                    startActivity(LaunchIntent);
                }
                finish();
            }
        }, 300);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Without EXTRA_TEXT, no "type" or "data" key is added.
     */
    void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            try {
                data.put("type", "text");
                data.put("data", sharedText);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * The path may be "" when the provider does not expose a path column; it is still stored with
     * type "file".
     */
    void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            String f = getRealPathFromURI(imageUri);
            Log.i("fpc_android", imageUri.toString() + " => " + f);
            try {
                data.put("type", "file");
                data.put("data", f);
            } catch (JSONException e) {
            }
        }
    }

    void handleSendApp(Intent intent) {
        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (fileUri != null) {
            String f = getRealPathFromURI(fileUri);
            Log.i("fpc_android", fileUri.toString() + " => " + f);
            try {
                data.put("type", "file");
                data.put("data", f);
            } catch (JSONException e) {
            }
        }
    }

    void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            Log.i("fpc_android_multi", imageUris.toString());
        }
    }

    void handleSendMultipleFiles(Intent intent) {
        ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // A missing stream list leaves "type" and "data" unset.
        if (fileUris != null) {
            Log.i("fpc_android_multi", fileUris.toString());
            JSONArray list = new JSONArray();
            for (Uri x: fileUris) {
                String f = getRealPathFromURI(x);
                // getRealPathFromURI never returns null, so every URI adds an entry; an unresolved
                // one appears as "".
                if (f != null) {
                    list.put(f);
                }
            }
            try {
                data.put("type", "files");
                data.put("data", list);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Matches only the top activity of each running task, comparing the fully qualified class name
     * exactly.
     */
    private boolean isActivityRunning(Class<?> activityClass) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.topActivity != null && task.topActivity.getClassName().equals(activityClass.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares process names with equals, so a secondary process named "pkg:remote" does not match
     * "pkg".
     */
    private boolean isAppRunning(String packageName) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for(int i = 0; i < procInfos.size(); i++){
            if(procInfos.get(i).processName.equals(packageName)){
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the action, data, type, categories, flags and extras under TAG, or a single line for
     * a null intent.
     */
    void logIntent(Intent i) {
        if (i == null) {
            Log.i(TAG,"Intent is null");
        } else {
            Log.i(TAG,"Action: "+i.getAction());
            Log.i(TAG,"Data: "+i.getData());
            Log.i(TAG,"Type: "+i.getType());
            Log.i(TAG, "Categories: "+i.getCategories());
            Log.i(TAG, "Flags: " + i.getFlags());
            Bundle e = i.getExtras();
            if (e != null) {
                Log.i(TAG, "Extras: " + e.toString());
            } else {
                Log.i(TAG, "No extras in Intent");
            }
        }
    }

    /**
     * Returns "" rather than null in every failure case: a null URI, a null or empty cursor, a
     * missing column or a null value.
     */
    private String getRealPathFromURI(Uri contentUri) {
        if (contentUri == null) {
            return "";
        }
        String res = null;
        // The MediaStore "_data" column is queried for any stream, not only images; providers that
        // lack it give a column index of -1.
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = this.getContentResolver().query(contentUri, proj, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(proj[0]);
                if (column_index >= 0) res = cursor.getString(column_index);
            }
        } finally {
            // The cursor is closed in finally, so it is released even if getString throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        if (res == null) {
            res = "";
        }
        return res;
    }

    /**
     * Puts the text on the primary clipboard with the label "text", replacing whatever was there
     * before.
     */
    public void copy_to_clip(Context ctx, String text) {
        ClipboardManager cm = (ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("text", text);
        cm.setPrimaryClip(data);
    }

    private void writeStringToTempFile(String data) {
        // The name is fixed, so each share overwrites the previous file in the cache directory.
        String fileName = "mx_tmp_123.log";
        File tempFile = new File(getCacheDir(), fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tempFile);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fos.write(data.getBytes());
            Log.d("FileWrite", "Data written to temporary file: " + tempFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            // Write errors are only logged; the caller still starts the launch intent.
            Log.e("FileWrite", "Error writing to file: " + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
