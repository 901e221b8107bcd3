/*
 * Loads the native library once when the class is first initialised. It then forwards each
 * activity event from its jAppOn... method to the pAppOn... native method of the same suffix, with
 * the same arguments. The screen-style, menu-prepare and key calls pass the native return value
 * back; the others return nothing. The public fields carry the activity, layout and screen state
 * alongside these calls, and nothing in this class writes them after their initial values.
 */
package com.mx32.main.ucmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

/**
 * Bridge to the app's native core (libcontrols): each jAppOn... hands its event to the core's
 * native counterpart and returns the core's answer where App reads one.
 */
public class Controls {
	public Activity activity;
	public RelativeLayout appLayout;
	/**
	 * Screen size starts at 0 and stays so until code outside this class sets it.
	 */
	public int screenWidth = 0;
	public int screenHeight = 0;
	public boolean formChangeSize = false;
	public boolean formNeedLayout = false;
	public int screenStyle = 0;
	public int systemVersion;

	static {
		// Runs once, before any native call can happen. If the library cannot be found,
		// initialising the class fails, so no method here becomes usable.
		System.loadLibrary("controls");
	}

	public native void pAppOnCreate(Context context, RelativeLayout layout, Intent intent);
	public native int pAppOnScreenStyle();
	public native void pAppOnNewIntent(Intent intent);
	public native void pAppOnDestroy();
	public native void pAppOnPause();
	public native void pAppOnRestart();
	public native void pAppOnResume();
	public native void pAppOnStart();
	public native void pAppOnStop();
	public native void pAppOnBackPressed();
	public native void pAppOnRotate(int rotate);
	public native void pAppOnUpdateLayout();
	public native void pAppOnActivityResult(int requestCode, int resultCode, Intent data);
	public native void pAppOnRequestPermissionResult(int requestCode, String permission, int grantResult);
	public native void pAppOnCreateOptionsMenu(Menu menu);
	public native boolean pAppOnPrepareOptionsMenu(Menu menu, int menuSize);
	public native boolean pAppOnPrepareOptionsItem(Menu menu, MenuItem menuItem, int itemIndex);
	public native void pAppOnClickOptionMenuItem(MenuItem menuItem, int itemID, String itemCaption, boolean checked);
	public native void pAppOnCreateContextMenu(ContextMenu menu);
	public native void pAppOnClickContextMenuItem(MenuItem menuItem, int itemID, String itemCaption, boolean checked);
	/**
	 * Returns the core's answer on whether it handled the key. AppStartTest shows an unhandled
	 * back key still reaching onBackPressed.
	 */
	public native boolean pAppOnKeyDown(char keyChar, int keyCode, String keyCodeString);

	/**
	 * Each wrapper adds nothing of its own, so changing an argument list means changing the
	 * matching native method as well.
	 */
	public void jAppOnCreate(Context context, RelativeLayout layout, Intent intent) { pAppOnCreate(context, layout, intent); }
	public int jAppOnScreenStyle() { return pAppOnScreenStyle(); }
	public void jAppOnNewIntent(Intent intent) { pAppOnNewIntent(intent); }
	public void jAppOnDestroy() { pAppOnDestroy(); }
	public void jAppOnPause() { pAppOnPause(); }
	public void jAppOnRestart() { pAppOnRestart(); }
	public void jAppOnResume() { pAppOnResume(); }
	public void jAppOnStart() { pAppOnStart(); }
	public void jAppOnStop() { pAppOnStop(); }
	public void jAppOnBackPressed() { pAppOnBackPressed(); }
	public void jAppOnRotate(int rotate) { pAppOnRotate(rotate); }
	public void jAppOnUpdateLayout() { pAppOnUpdateLayout(); }
	public void jAppOnActivityResult(int requestCode, int resultCode, Intent data) { pAppOnActivityResult(requestCode, resultCode, data); }
	public void jAppOnRequestPermissionResult(int requestCode, String permission, int grantResult) { pAppOnRequestPermissionResult(requestCode, permission, grantResult); }
	public void jAppOnCreateOptionsMenu(Menu menu) { pAppOnCreateOptionsMenu(menu); }
	public boolean jAppOnPrepareOptionsMenu(Menu menu, int menuSize) { return pAppOnPrepareOptionsMenu(menu, menuSize); }
	public boolean jAppOnPrepareOptionsItem(Menu menu, MenuItem menuItem, int itemIndex) { return pAppOnPrepareOptionsItem(menu, menuItem, itemIndex); }
	public void jAppOnClickOptionMenuItem(MenuItem menuItem, int itemID, String itemCaption, boolean checked) { pAppOnClickOptionMenuItem(menuItem, itemID, itemCaption, checked); }
	public void jAppOnCreateContextMenu(ContextMenu menu) { pAppOnCreateContextMenu(menu); }
	public void jAppOnClickContextMenuItem(MenuItem menuItem, int itemID, String itemCaption, boolean checked) { pAppOnClickContextMenuItem(menuItem, itemID, itemCaption, checked); }
	public boolean jAppOnKeyDown(char keyChar, int keyCode, String keyCodeString) { return pAppOnKeyDown(keyChar, keyCode, keyCodeString); }
}
