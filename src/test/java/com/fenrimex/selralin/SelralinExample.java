/*
 * Builds a real Cordova PluginManager from the plug-in entries of config.xml, wired to a webview
 * whose only change is that sendPluginResult formats each result as a string for the given
 * consumer. The test run enables the shadowed Bluetooth adapter. It then sends each
 * comma-separated action of the actions property through exec, and idles the main looper after
 * each one so that answers posted there arrive before the next action starts.
 */
package com.fenrimex.selralin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The start: Cordova's own PluginManager, built from config.xml, runs each action of -Dactions as
 * the JS bridge does. A plain CordovaInterface stands in for the activity, a CordovaWebViewImpl
 * subclass for the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class SelralinExample {

    // Each result reaches results as "callbackId STATUS message".
    static PluginManager start(Consumer<String> results) throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative to the working directory, so the test must run from the module
        // root.
        xml.setInput(new FileReader("src/main/res/xml/config.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // getStatus returns the status ordinal, which is mapped back to its name; status
                // OK with message DEVICE_CONNECTED for callback setup gives setup OK
                // DEVICE_CONNECTED.
                results.accept(callbackId + " " + PluginResult.Status.values()[result.getStatus()].name() + " " + result.getStrMessage());
            }
        };
        CordovaInterface cordova = new CordovaInterface() {
            public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {}

            public void setActivityResultCallback(CordovaPlugin plugin) {}

            public AppCompatActivity getActivity() {
                return null;
            }

            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }

            public Object onMessage(String id, Object data) {
                return null;
            }

            public ExecutorService getThreadPool() {
                return null;
            }

            public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {}

            public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {}

            // Every permission reads as granted, so permission checks pass without a prompt.
            public boolean hasPermission(String permission) {
                return true;
            }
        };
        return new PluginManager(webView, cordova, parser.getPluginEntries());
    }

    static void bluetooth(boolean enabled) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
    }

    static void exec(PluginManager pluginManager, String action, String rawArgs) {
        // The action doubles as the callbackId, which is why every result string starts with the
        // action name.
        pluginManager.exec("Selralin", action, action, rawArgs);
    }

    // The SDK answers on the main looper.
    static void idle() {
        // Runs the tasks already due on the main looper; without it, posted answers stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        PluginManager pluginManager = start(System.out::println);
        bluetooth(true);
        for (String action : System.getProperty("actions").split(",")) {
            // Only setup takes an argument: the keyring property wrapped in a one-element array,
            // so -Dkeyring=LOCK sends ["LOCK"].
            exec(pluginManager, action, action.equals("setup")
                    ? new JSONArray().put(System.getProperty("keyring")).toString() : "[]");
            idle();
        }
    }
}
