/*
 * Stand-in for the app's native core (libcontrols, built from Pascal in the full app and not in
 * this repository). Under Robolectric it implements Controls' native methods: it logs each event
 * it receives under the tag "libcontrols" and gives neutral answers (screen style 0, key not
 * consumed, menu not prepared). It has no UI and no logic of the core's own.
 */
package nativecore;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.mx32.main.ucmobile.Controls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Controls.class)
public class ShadowControls {
    public static final String TAG = "libcontrols";

    static void event(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (Object a : args) sb.append(' ').append(a);
        Log.i(TAG, sb.toString());
    }

    @Implementation public void pAppOnCreate(Context context, RelativeLayout layout, Intent intent) { event("pAppOnCreate", intent); }
    @Implementation public int pAppOnScreenStyle() { event("pAppOnScreenStyle"); return 0; }
    @Implementation public void pAppOnNewIntent(Intent intent) { event("pAppOnNewIntent", intent); }
    @Implementation public void pAppOnDestroy() { event("pAppOnDestroy"); }
    @Implementation public void pAppOnPause() { event("pAppOnPause"); }
    @Implementation public void pAppOnRestart() { event("pAppOnRestart"); }
    @Implementation public void pAppOnResume() { event("pAppOnResume"); }
    @Implementation public void pAppOnStart() { event("pAppOnStart"); }
    @Implementation public void pAppOnStop() { event("pAppOnStop"); }
    @Implementation public void pAppOnBackPressed() { event("pAppOnBackPressed"); }
    @Implementation public void pAppOnRotate(int rotate) { event("pAppOnRotate", rotate); }
    @Implementation public void pAppOnUpdateLayout() { event("pAppOnUpdateLayout"); }
    @Implementation public void pAppOnActivityResult(int requestCode, int resultCode, Intent data) { event("pAppOnActivityResult", requestCode, resultCode, data); }
    @Implementation public void pAppOnRequestPermissionResult(int requestCode, String permission, int grantResult) { event("pAppOnRequestPermissionResult", requestCode, permission, grantResult); }
    @Implementation public void pAppOnCreateOptionsMenu(Menu menu) { event("pAppOnCreateOptionsMenu", menu.size()); }
    @Implementation public boolean pAppOnPrepareOptionsMenu(Menu menu, int menuSize) { event("pAppOnPrepareOptionsMenu", menuSize); return false; }
    @Implementation public boolean pAppOnPrepareOptionsItem(Menu menu, MenuItem menuItem, int itemIndex) { event("pAppOnPrepareOptionsItem", itemIndex); return false; }
    @Implementation public void pAppOnClickOptionMenuItem(MenuItem menuItem, int itemID, String itemCaption, boolean checked) { event("pAppOnClickOptionMenuItem", itemID, itemCaption, checked); }
    @Implementation public void pAppOnCreateContextMenu(ContextMenu menu) { event("pAppOnCreateContextMenu", menu.size()); }
    @Implementation public void pAppOnClickContextMenuItem(MenuItem menuItem, int itemID, String itemCaption, boolean checked) { event("pAppOnClickContextMenuItem", itemID, itemCaption, checked); }
    @Implementation public boolean pAppOnKeyDown(char keyChar, int keyCode, String keyCodeString) { event("pAppOnKeyDown", keyCode, keyCodeString); return false; }
}
