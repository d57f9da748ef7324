/*
 * Checks the data-mode screen against the simulated bridge. It covers switching between setup and
 * data mode in both directions, chunked sending, newest-first display of received serial input,
 * and how both screens close when the link drops or the bridge's service lacks a needed
 * characteristic. Every test starts from connect(), which ends on a connected setup screen. Data
 * mode is reached either through the setup screen's own button or by building the activity
 * directly from the setup intent, so that both screens are alive at the same time.
 */
package tw.com.bralavia.blers232.ui.data;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import bridge.Bridge;
import tw.com.bralavia.blers232.App;
import tw.com.bralavia.blers232.BridgeFixture;
import tw.com.bralavia.blers232.R;
import tw.com.bralavia.blers232.ui.setup.SetupModeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DataModeActivityTest extends BridgeFixture {
    /**
     * Reaches data mode the way a user does. The button must finish the setup screen before the
     * data screen is taken from what setup started.
     */
    private DataModeActivity openData() {
        SetupModeActivity setup = connect();
        setup.findViewById(R.id.button_data_mode).performClick();
        assertTrue(setup.isFinishing());
        return follow(setup, DataModeActivity.class).get();
    }

    @Test
    public void modeButtonsHandTheDeviceOnBothWays() {
        DataModeActivity data = openData();
        // The device travels as the "device" parcelable extra, and its address must match the
        // bridge's on both hand-overs.
        assertEquals(bridge.address, ((BluetoothDevice) data.getIntent().getParcelableExtra("device")).getAddress());
        data.findViewById(R.id.button_setup_mode).performClick();
        assertTrue(data.isFinishing());
        SetupModeActivity setup = follow(data, SetupModeActivity.class).get();
        assertEquals(bridge.address, ((BluetoothDevice) setup.getIntent().getParcelableExtra("device")).getAddress());
        // The SSID button being enabled shows the setup screen came back working after the round
        // trip.
        assertTrue(setup.findViewById(R.id.button_ssid).isEnabled());
    }

    @Test
    public void sendWritesChunksOfTwentyAndIsOffUntilTheLastOne() {
        DataModeActivity data = openData();
        EditText input = data.findViewById(R.id.edit_input);
        data.findViewById(R.id.button_send).performClick();
        // With an empty input the click sends nothing at all.
        assertTrue(bridge.serialOut.isEmpty());

        input.setText("0123456789abcdefghijKLMNOPQRSTUVWXYZ-=+*_!");
        data.findViewById(R.id.button_send).performClick();
        // The 42-character text is cut into writes of at most 20. Characters 0 to 19 and 20 to 39
        // each make a full chunk, and the last 2 make the third; the bridge records each write
        // separately.
        assertEquals(Arrays.asList("0123456789abcdefghij", "KLMNOPQRSTUVWXYZ-=+*", "_!"), bridge.serialOut);
        // Send stays off right after the click and comes back on only after idle runs the pending
        // work.
        assertFalse(data.findViewById(R.id.button_send).isEnabled());
        idle();
        assertTrue(data.findViewById(R.id.button_send).isEnabled());

        data.findViewById(R.id.button_clear).performClick();
        assertEquals("", input.getText().toString());
    }

    @Test
    public void missingCharacteristicClosesSetupAndData() throws Exception {
        SetupModeActivity setup = connect();
        BluetoothGatt gatt = gatt(setup);
        DataModeActivity data = Robolectric.buildActivity(DataModeActivity.class, setup.getIntent()).setup().get();
        // The copy holds only fff1, so the next discovery reports the bridge's service without the
        // other characteristics the screens look for.
        BluetoothGattService onlySerialOut = new BluetoothGattService(Bridge.SERVICE, 0);
        onlySerialOut.addCharacteristic(gatt.getService(Bridge.SERVICE).getCharacteristic(Bridge.SERIAL_OUT));
        shadowOf(gatt).removeDiscoverableService(gatt.getService(Bridge.SERVICE));
        shadowOf(gatt).addDiscoverableService(onlySerialOut);

        // A phone reports the services on a Bluetooth thread.
        Thread binder = new Thread(gatt::discoverServices);
        binder.start();
        // join makes sure the discovery callback has finished before idle runs the main-looper
        // work it left.
        binder.join();
        idle();
        assertTrue(data.isFinishing());
        // The data screen closes and shows the service_not_found toast.
        assertEquals(data.getString(R.string.service_not_found), ShadowToast.getTextOfLatestToast());

        // A setup screen built afterwards on the same connection also closes, adding a second
        // toast, so the missing characteristic is caught when a screen starts as well.
        SetupModeActivity again = Robolectric.buildActivity(SetupModeActivity.class, setup.getIntent()).setup().get();
        idle();
        assertTrue(again.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void lostLinkClosesSetupAndData() {
        SetupModeActivity setup = connect();
        ShadowBluetoothGatt link = shadowOf(gatt(setup));
        // The disconnection reaches the app's callback synchronously, so setup is already
        // finishing without idle.
        link.notifyDisconnection(bridge.address);
        assertTrue(setup.isFinishing());
        // The link is brought back up before the data screen is built, so it starts connected; it
        // is then dropped again.
        link.notifyConnection(bridge.address);
        DataModeActivity data = Robolectric.buildActivity(DataModeActivity.class, setup.getIntent()).setup().get();
        link.notifyDisconnection(bridge.address);
        assertTrue(data.isFinishing());
    }

    /**
     * Looks up the live BluetoothGatt for the screen's device through the app's BluetoothLe.
     * getGatt gives null for a device without a connection, which here ends in a
     * NullPointerException.
     */
    private static BluetoothGatt gatt(Activity screen) {
        BluetoothDevice device = screen.getIntent().getParcelableExtra("device");
        return App.getInstance().getBluetoothLe().getGatt(device).getGatt();
    }

    @Test
    public void receivedDataIsShownNewestFirst() {
        DataModeActivity data = openData();
        bridge.receiveSerial("first");
        bridge.receiveSerial("second");
        idle();
        // Each received text is followed by a newline and placed above the earlier ones.
        assertEquals("second\nfirst\n", ((TextView) data.findViewById(R.id.text_read)).getText().toString());
    }
}
