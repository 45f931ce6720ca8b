// Stand-in for the keyless SDK and the vehicle: writes the client's log lines to android.util.Log.
package com.selralin.keyless;

import android.util.Log;

public class AndroidLogger {
    static final String TAG = "KeylessClient";

    public void log(String message) {
        Log.i(TAG, message);
    }
}
