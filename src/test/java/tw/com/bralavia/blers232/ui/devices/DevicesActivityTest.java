/*
 * Checks the scan screen. Scanning starts on launch when the phone is ready, and the scan button's
 * label and action follow the scan state. A location-permission answer either closes the screen or
 * starts the scan, and Bluetooth being off leads to an enable request. Advertisements fill the
 * list once per address with updated signal values. Tapping a row connects and opens setup. Scan
 * state is always read from the app's shared BluetoothLe, so a scan left running by one screen is
 * visible to the next.
 */
package tw.com.bralavia.blers232.ui.devices;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import bridge.Bridge;
import tw.com.bralavia.blers232.App;
import tw.com.bralavia.blers232.BridgeFixture;
import tw.com.bralavia.blers232.R;
import tw.com.bralavia.blers232.ui.setup.SetupModeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DevicesActivityTest extends BridgeFixture {
    /**
     * Single-entry result arrays, one for each answer, matching the one permission passed to
     * onRequestPermissionsResult.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    @Test
    public void launcherStartsScanningAndTheButtonFollowsIt() {
        DevicesActivity devices = launch().get();
        Button scan = devices.findViewById(R.id.button_scan);
        assertTrue(App.getInstance().getBluetoothLe().isScanning());
        // The label changes from devices_button_scaning to devices_button_scan_stop only after the
        // click's work has run.
        assertEquals(devices.getString(R.string.devices_button_scaning), scan.getText().toString());
        scan.performClick();
        idle();
        assertEquals(devices.getString(R.string.devices_button_scan_stop), scan.getText().toString());
    }

    @Test
    public void theLocationAnswerClosesTheScreenOrStartsTheScan() {
        phone(false, true);
        DevicesActivity refused = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        // A DENIED answer for request code 0 finishes the screen.
        refused.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, DENIED);
        assertTrue(refused.isFinishing());

        DevicesActivity granted = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        // With phone(false, true) nothing scans on its own; only the GRANTED answer starts the
        // scan, and the screen stays open.
        assertFalse(App.getInstance().getBluetoothLe().isScanning());
        granted.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GRANTED);
        assertTrue(App.getInstance().getBluetoothLe().isScanning());
        assertFalse(granted.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        phone(true, false);
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        // The enable request is the next intent the activity started, and no scan is running at
        // that point.
        Intent asked = shadowOf(devices).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        assertFalse(App.getInstance().getBluetoothLe().isScanning());
    }

    @Test
    public void scanListsEachAddressOnceAndTheButtonClearsIt() {
        ActivityController<DevicesActivity> controller = launch();
        DevicesActivity devices = controller.get();
        // A second bridge advertises first with RSSI 0 and takes row 0. It is shown as "Unknown
        // Device" with "N/A" for its signal.
        new Bridge("", "66:77:88:99:AA:BB").advertise(0);
        bridge.advertise(-67);
        idle();
        RecyclerView list = devices.findViewById(R.id.recycler_devices);
        assertEquals(2, list.getChildCount());
        assertEquals("Unknown Device", text(list, 0, R.id.deviceName));
        assertEquals("N/A", text(list, 0, R.id.deviceRssi));
        assertEquals("BLE-RS232", text(list, 1, R.id.deviceName));
        assertEquals(bridge.address, text(list, 1, R.id.deviceAddress));
        // The signal is shown as the RSSI number followed by " db".
        assertEquals("-67 db", text(list, 1, R.id.deviceRssi));
        // A repeat advertisement updates the row, not the list.
        bridge.advertise(-50);
        idle();
        assertEquals(2, list.getChildCount());
        assertEquals("-50 db", text(list, 1, R.id.deviceRssi));

        // A click while scanning stops the scan and empties the list.
        devices.findViewById(R.id.button_scan).performClick();
        idle();
        assertEquals(0, list.getChildCount());
        assertFalse(App.getInstance().getBluetoothLe().isScanning());

        // The next click starts scanning again. Pausing then stops it and leaves no LE scan
        // callback registered on the adapter.
        devices.findViewById(R.id.button_scan).performClick();
        controller.pause();
        assertFalse(App.getInstance().getBluetoothLe().isScanning());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void tappingARowConnectsAndOpensSetupForThatDevice() {
        // connect() from the fixture ends on the setup screen. Scanning has stopped by then, and
        // the app's BluetoothLe holds a connection for the device in the setup intent.
        SetupModeActivity setup = connect();
        BluetoothDevice device = setup.getIntent().getParcelableExtra("device");
        assertEquals(bridge.address, device.getAddress());
        assertFalse(App.getInstance().getBluetoothLe().isScanning());
        assertTrue(App.getInstance().getBluetoothLe().getGatt(device) != null);
    }
}
