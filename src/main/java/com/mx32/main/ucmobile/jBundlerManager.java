/*
 * Creates empty Bundles and reads Intent extras; the constructor takes its context from the given
 * Controls' activity and keeps the long handle.
 */
package com.mx32.main.ucmobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

class jBundlerManager {
    private long pascalObj = 0;
    private Controls controls = null;
    private Context context = null;

    public jBundlerManager(Controls _ctrls, long _pascalObj) {
        context = _ctrls.activity;
        pascalObj = _pascalObj;
        controls = _ctrls;
    }

    public void Free() {
    }

    public Bundle CreateNew() {
        return new Bundle();
    }

    public Bundle GetExtras(Intent intent) {
        // Returns null when the intent carries no extras.
        return intent.getExtras ();

    }
}
