/*
 * A base for end-to-end tests that run the app against a simulated Bridge named "BLE-RS232".
 * Helpers set the phone's permission and Bluetooth state, launch DevicesActivity, run main-looper
 * work, poll for conditions and follow the intents the app starts. connect() chains these from the
 * scan to the setup screen. An @After step clears the BluetoothLe and EventBus singletons between
 * tests.
 */
package tw.com.bralavia.blers232;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import bridge.Bridge;
import tw.com.bralavia.blers232.ui.devices.DevicesActivity;
import tw.com.bralavia.blers232.ui.setup.SetupModeActivity;
import tw.com.bralavia.bluetoothlelibrary.BluetoothLe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A phone as a user has it (location granted, Bluetooth on) with the bridge in range, and the app
 * driven from its launcher screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeFixture {
    protected final Bridge bridge = new Bridge("BLE-RS232", "00:11:22:33:44:55");

    @After
    public void forgetProcess() {
        // One test is one process: the next App builds its own BluetoothLe and EventBus.
        ReflectionHelpers.setStaticField(BluetoothLe.class, "sInstance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /**
     * Granting is one-way: passing false leaves any earlier grant of location permission in place.
     */
    protected static void phone(boolean locationGranted, boolean bluetoothOn) {
        if (locationGranted) {
            shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
    }

    /**
     * Always grants location and turns Bluetooth on before creating, starting and resuming the
     * launcher screen.
     */
    protected static ActivityController<DevicesActivity> launch() {
        phone(true, true);
        return Robolectric.buildActivity(DevicesActivity.class).setup();
    }

    /**
     * Advances the main looper's clock by 100 ms and runs the tasks that fall due, so both posted
     * and briefly delayed work execute.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Makes up to 300 rounds, each sleeping 10 ms of real time and then idling the looper, which
     * is at least 3 s in all. If the condition is still false, assertTrue fails the test.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Scans, taps the bridge's row, and opens the setup screen that the app starts for it. */
    protected SetupModeActivity connect() {
        DevicesActivity devices = launch().get();
        bridge.advertise(-60);
        idle();
        RecyclerView list = devices.findViewById(R.id.recycler_devices);
        // Clicks the first laid-out row, so the bridge is expected to be the first device listed.
        list.getChildAt(0).performClick();
        idle();
        return follow(devices, SetupModeActivity.class).get();
    }

    /**
     * row is a child index among the rows currently laid out, not an adapter position.
     */
    protected static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        // The intent taken here is removed from the recorded list, so each follow consumes one
        // started activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(screen, next).setup();
    }
}
