/*
 * Exposes three Cordova actions (setup, open and close) that drive a keyless client, which runs
 * sets of vehicle operations and reports the outcome through the delegate callbacks below. The
 * setup action creates and connects the client and keeps its callback open for status messages, so
 * it must run before open or close, which use the client. An open or close first checks Bluetooth,
 * then records itself in operationInProgress and starts a timeout thread. It then runs at once or
 * after onClientConnect. Success, failure or the timeout ends the operation by replying once on
 * proxyOperationStatus and resetting operationInProgress to empty.
 */
package com.fenrimex.selralin;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.selralin.keyless.AndroidLogger;
import com.selralin.keyless.KeylessClient;
import com.selralin.keyless.KeylessClientDelegate;
import com.selralin.keyless.Operation;

import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Selralin extends CordovaPlugin implements KeylessClientDelegate {

    static final String TAG = "SelralinBtPlugin";
    /**
     * Each accepted open or close replaces this thread; the success and failure callbacks
     * interrupt it, which ends its sleep through InterruptedException, so no timeout error is
     * sent.
     */
    private Thread timeoutThread;
    /**
     * proxyOperationStatus answers the current open or close once, with keepCallback false;
     * proxyStatus is the setup callback, kept open for repeated status messages.
     */
    private CallbackContext proxyOperationStatus, proxyStatus;
    /**
     * Empty means idle, and "open" or "close" otherwise; the value also forms the result text, for
     * example "Vehicle open".
     */
    private String keyring, operationInProgress = "";
    private KeylessClient keylessClient;

    // Reports the vehicle as out of range if the operation has not finished within 9 seconds.
    private void runTimeoutThread() {
        timeoutThread = new Thread() {
            public void run() {
                try {
                    sleep(9000);
                    // Uses the same lock as the synchronized delegate callbacks, so this check and
                    // reset cannot interleave with them.
                    synchronized (Selralin.this) {
                        if (!operationInProgress.equals("")) {
                            sendError(proxyOperationStatus, "VEHICLE_NOT_AT_PROXIMITY", false);
                            operationInProgress = "";
                        }
                    }
                } catch (InterruptedException e) {}
            }
        };
        timeoutThread.start();
    }

    /**
     * A missing adapter (null) and a disabled one give the same error, which goes to
     * proxyOperationStatus, so callers must set that callback first.
     */
    private boolean checkBluetooth() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            sendError(proxyOperationStatus, "BLUETOOTH_DISABLED", false);
            return false;
        }
        else if (!adapter.isEnabled()) {
            sendError(proxyOperationStatus, "BLUETOOTH_DISABLED", false);
            return false;
        }
        return true;
    }

    private void sendSuccess(final CallbackContext callbackContext, final String message, final boolean keepCallback) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
        // True leaves the JavaScript callback open for further results; false completes it.
        pluginResult.setKeepCallback(keepCallback);
        Log.i(TAG, message);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void sendError(final CallbackContext callbackContext, final String errMsg, final boolean keepCallback) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errMsg);
        pluginResult.setKeepCallback(keepCallback);
        Log.e(TAG, errMsg);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void status(String message) {
        sendSuccess(proxyStatus, message, true);
    }

    /**
     * Sends check-in, ignition enable and unlock-all as one set; the result arrives through
     * onClientOperationsSucceed or onClientOperationsFailed.
     */
    private void open() {
        Set<Operation> operations = new HashSet<>();
        operations.add(Operation.CHECK_IN);
        operations.add(Operation.IGNITION_ENABLE);
        operations.add(Operation.UNLOCK_ALL);
        keylessClient.execute(operations, keyring);
    }

    private void close() {
        operationInProgress = "close";
        Set<Operation> operations = new HashSet<>();
        operations.add(Operation.CHECK_OUT);
        operations.add(Operation.IGNITION_INHIBIT);
        operations.add(Operation.LOCK);
        keylessClient.execute(operations, keyring);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The setup arguments carry the keyring, which must not reach the log.
        Log.i("CORDOVA ACTION: " + action, "setup".equals(action) ? "[keyring]" : args.toString());
        switch (action) {
            case "setup":
                proxyStatus = callbackContext;
                keyring = args.getString(0);
                // Only the first setup creates the client and registers this plugin as delegate
                // before connecting, so onClientConnect reaches it; later setups replace the
                // keyring and reconnect only when disconnected.
                if (keylessClient == null) {
                    keylessClient = new KeylessClient(cordova.getContext(), new AndroidLogger());
                    keylessClient.setDelegate(this);
                    status("SELRALIN_READY");
                    keylessClient.connect(keyring);
                } else if (keylessClient.isConnected()) {
                    status("ALREADY_INIT");
                } else {
                    keylessClient.connect(keyring);
                }
                return true;
            case "open":
                // Only one operation may run at a time; a second request is rejected on its own
                // callback, which leaves proxyOperationStatus with the running one.
                if (operationInProgress.equals("")) {
                    proxyOperationStatus = callbackContext;
                    if (checkBluetooth()) {
                        operationInProgress = "open";
                        // The timer starts before any connect, so the 9 seconds cover both
                        // connecting and the operations.
                        runTimeoutThread();
                        if (keylessClient.isConnected()) {
                            open();
                        } else {
                            // onClientConnect then runs the operation named in
                            // operationInProgress.
                            keylessClient.connect(keyring);
                        }
                    }
                } else {
                    sendError(callbackContext, "CMD_ALREADY_PROCESSING", false);
                }
                return true;
            case "close":
                if (operationInProgress.equals("")) {
                    proxyOperationStatus = callbackContext;
                    if (checkBluetooth()) {
                        operationInProgress = "close";
                        runTimeoutThread();
                        if (keylessClient.isConnected()) {
                            close();
                        } else {
                            keylessClient.connect(keyring);
                        }
                    }
                } else {
                    sendError(callbackContext, "CMD_ALREADY_PROCESSING", false);
                }
                return true;
        }
        // Cordova treats false as an unrecognised action.
        return false;
    }

    @Override
    public void onClientDisconnectedUnexpectedly(KeylessClient keylessClient, com.selralin.keyless.Error error) {

    }

    @Override
    public synchronized void onClientConnect(KeylessClient client) {
        // Sent on every connect; after a plain setup no operation is pending, so only this status
        // goes out.
        status("DEVICE_CONNECTED");
        if (operationInProgress.equals("open")) {
            open();
        }
        if (operationInProgress.equals("close")) {
            close();
        }
    }

    @Override
    public synchronized void onClientOperationsSucceed() {
        // The text is built before the reset, so a finished close yields "Vehicle close".
        sendSuccess(proxyOperationStatus, "Vehicle " + operationInProgress, false);
        operationInProgress = "";
        timeoutThread.interrupt();
    }

    @Override
    public synchronized void onClientOperationsFailed(Set<? extends Operation> set, com.selralin.keyless.Error error) {
        // A failed open, for example, yields "Vehicle not open".
        sendError(proxyOperationStatus, "Vehicle not " + operationInProgress, false);
        operationInProgress = "";
        timeoutThread.interrupt();
    }
}
