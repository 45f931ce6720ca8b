/*
 * Checks the plug-in's answers through Cordova's exec path. Each test gets a fresh PluginManager
 * with Bluetooth on, and every result is collected as a callbackId STATUS message string. Calling
 * exec without idle queues several actions before any answer posted on the main looper is
 * delivered, which separates answers given inside the call from those given later. Each keyring
 * argument lists the granted operations by name, separated by commas.
 */
package com.fenrimex.selralin;

import static com.fenrimex.selralin.SelralinExample.bluetooth;
import static com.fenrimex.selralin.SelralinExample.exec;
import static com.fenrimex.selralin.SelralinExample.idle;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.PluginManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelralinTest {

    /**
     * Grants what open needs: dropping IGNITION_ENABLE, as the not-open test does, makes open
     * fail.
     */
    private static final String OPEN_GRANTS = "[\"CHECK_IN,IGNITION_ENABLE,UNLOCK_ALL\"]";
    /**
     * A thread-safe list, since the timeout test reads it while polling with sleeps.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private PluginManager pluginManager;

    @Before
    public void start() throws Exception {
        pluginManager = SelralinExample.start(results::add);
        bluetooth(true);
    }

    private void run(String action, String rawArgs) {
        exec(pluginManager, action, rawArgs);
        idle();
    }

    private String last() {
        return results.get(results.size() - 1);
    }

    @Test
    public void setupReportsReadyThenConnectedAndOnceConnectedAlreadyInit() {
        // SELRALIN_READY arrives inside exec; DEVICE_CONNECTED arrives only after idle, because
        // the connect answer is posted to the main looper.
        exec(pluginManager, "setup", OPEN_GRANTS);
        assertEquals(List.of("setup OK SELRALIN_READY"), results);
        idle();
        run("setup", OPEN_GRANTS);
        assertEquals(List.of("setup OK SELRALIN_READY", "setup OK DEVICE_CONNECTED", "setup OK ALREADY_INIT"), results);
    }

    @Test
    public void openUnlocksTheVehicle() {
        run("setup", OPEN_GRANTS);
        run("open", "[]");
        assertEquals("open OK Vehicle open", last());
    }

    @Test
    public void closeLocksTheVehicle() {
        run("setup", "[\"CHECK_OUT,IGNITION_INHIBIT,LOCK\"]");
        run("close", "[]");
        assertEquals("close OK Vehicle close", last());
    }

    @Test
    public void bluetoothOffAnswersDisabledAndLeavesThePluginIdle() {
        bluetooth(false);
        run("setup", OPEN_GRANTS);
        run("open", "[]");
        assertEquals("open ERROR BLUETOOTH_DISABLED", last());
        bluetooth(true);
        run("open", "[]");
        assertEquals("open OK Vehicle open", last());
    }

    @Test
    public void anOperationWhileOneIsPendingAnswersAlreadyProcessing() {
        run("setup", OPEN_GRANTS);
        // There is no idle between the three calls, so close and the second open are refused at
        // once while the first open is pending; subList(2) skips setup's two results.
        exec(pluginManager, "open", "[]");
        exec(pluginManager, "close", "[]");
        exec(pluginManager, "open", "[]");
        idle();
        assertEquals(List.of("close ERROR CMD_ALREADY_PROCESSING", "open ERROR CMD_ALREADY_PROCESSING", "open OK Vehicle open"),
                results.subList(2, results.size()));
    }

    @Test
    public void anOpenBeforeTheConnectionRunsOnceConnectedWithOneResult() {
        // The open sent before the connection is answered gives one result, after
        // DEVICE_CONNECTED.
        exec(pluginManager, "setup", OPEN_GRANTS);
        exec(pluginManager, "open", "[]");
        idle();
        assertEquals(List.of("setup OK SELRALIN_READY", "setup OK DEVICE_CONNECTED", "open OK Vehicle open"), results);
    }

    @Test
    public void aKeyringWithoutTheGrantGivesVehicleNotOpen() {
        run("setup", "[\"CHECK_IN,UNLOCK_ALL,LOCK\"]");
        run("open", "[]");
        assertEquals("open ERROR Vehicle not open", last());
    }

    @Test
    public void noAnswerWithinNineSecondsGivesNotAtProximityAndLeavesThePluginIdle() throws InterruptedException {
        run("setup", "[\"CHECK_IN,IGNITION_ENABLE,UNLOCK_ALL,CHECK_OUT,IGNITION_INHIBIT,LOCK\"]");
        exec(pluginManager, "open", "[]");
        // Nothing idles the looper here, so the test polls up to 150 times at 100 ms each, 15
        // seconds in all, for the third result after setup's two.
        for (int i = 0; i < 150 && results.size() < 3; i++) {
            Thread.sleep(100);
        }
        assertEquals("open ERROR VEHICLE_NOT_AT_PROXIMITY", last());
        run("close", "[]");
        assertEquals("close OK Vehicle close", last());
    }

    @Test
    public void anUnknownActionGetsInvalidAction() {
        // Cordova answers INVALID_ACTION when the plug-in's execute returns false for the action.
        run("fly", "[]");
        assertEquals(List.of("fly INVALID_ACTION Invalid action"), results);
    }
}
