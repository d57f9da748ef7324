/*
 * Tests the app's BLE library directly, below the screens. It checks which service classes
 * recognise which GATT services and which characteristics WriteService picks. It checks that
 * connecting a device again closes and replaces the earlier BluetoothGatt and ends its request
 * worker. It checks that app termination disconnects every device, and that BleGatt's blocking
 * requests return the GATT status, or -3 when no answer arrives, without stalling later requests.
 * scan() and connected() build that state in order: a scan yields the bridge's device,
 * DevicesViewModel.connect opens the link, idle brings it up, and discovery adds the bridge's
 * service.
 */
package tw.com.bralavia.bluetoothlelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import bridge.Bridge;
import tw.com.bralavia.blers232.App;
import tw.com.bralavia.blers232.BridgeFixture;
import tw.com.bralavia.blers232.ui.devices.DevicesViewModel;
import tw.com.bralavia.bluetoothlelibrary.BleService.ConnectionControlService;
import tw.com.bralavia.bluetoothlelibrary.BleService.GenerialBleService;
import tw.com.bralavia.bluetoothlelibrary.BleService.OadService;
import tw.com.bralavia.bluetoothlelibrary.BleService.ReadService;
import tw.com.bralavia.bluetoothlelibrary.BleService.WriteService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothLeTest extends BridgeFixture {
    /**
     * This is the instance the app uses, so connections made by DevicesViewModel show up in the
     * same registry.
     */
    private final BluetoothLe bluetoothLe = App.getInstance().getBluetoothLe();

    /**
     * advertise calls each registered callback synchronously, so seen[0] already holds the
     * bridge's device before stopLeScan runs.
     */
    private BluetoothDevice scan() {
        phone(true, true);
        final BluetoothDevice[] seen = new BluetoothDevice[1];
        BluetoothAdapter.LeScanCallback callback = (device, rssi, record) -> seen[0] = device;
        bluetoothLe.startLeScan(callback);
        bridge.advertise(-60);
        bluetoothLe.stopLeScan(callback);
        return seen[0];
    }

    @Test
    public void serviceClassesKnowTheirServiceAndPickTheirCharacteristics() {
        BluetoothGattService bridgeService = new BluetoothGattService(Bridge.SERVICE, 0);
        BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(Bridge.SERIAL_OUT, 0, 0);
        BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(Bridge.SERIAL_IN, 0, 0);
        bridgeService.addCharacteristic(new BluetoothGattCharacteristic(Bridge.UART, 0, 0));
        bridgeService.addCharacteristic(in);
        bridgeService.addCharacteristic(out);
        // A service holding fff1, fff2 and fff4 counts for both ReadService and WriteService, but
        // not for OAD or connection control. A null service is rejected.
        assertTrue(ReadService.isCorrectService(bridgeService));
        assertTrue(WriteService.isCorrectService(bridgeService));
        assertFalse(OadService.isCorrectService(bridgeService));
        assertFalse(ConnectionControlService.isCorrectService(bridgeService));
        assertFalse(GenerialBleService.isCorrectService(null));
        WriteService write = new WriteService(null, bridgeService);
        // WriteService picks fff1 for writing and fff4 for reading, although they were added in
        // the order in, then out.
        assertSame(out, write.getWriteCharacteristic());
        assertSame(in, write.getReadCharacteristic());

        // A service matched by UUID alone, with no characteristics, still passes for OAD and
        // connection control. WriteService on such a service finds no write characteristic and
        // gives null.
        assertTrue(OadService.isCorrectService(new BluetoothGattService(UUID.fromString(OadService.UUID), 0)));
        BluetoothGattService control = new BluetoothGattService(UUID.fromString(ConnectionControlService.UUID), 0);
        assertTrue(ConnectionControlService.isCorrectService(control));
        assertFalse(ReadService.isCorrectService(control));
        assertNull(new WriteService(null, control).getWriteCharacteristic());
    }

    @Test
    public void connectingAgainReplacesTheEarlierConnection() throws Exception {
        BluetoothDevice device = scan();
        DevicesViewModel viewModel = new DevicesViewModel();
        // Worker threads already alive from earlier tests are recorded, so that only the ones
        // started here are counted.
        List<Thread> earlier = workers();
        viewModel.connect(device);
        BluetoothGatt first = bluetoothLe.getGatt(device).getGatt();
        viewModel.connect(device);
        BluetoothGatt second = bluetoothLe.getGatt(device).getGatt();
        // The second connect opens a new BluetoothGatt and closes the first one.
        assertNotSame(first, second);
        assertTrue(shadowOf(first).isClosed());
        assertFalse(shadowOf(second).isClosed());
        // The closed connection's request worker ends.
        waitFor(() -> workers().stream().filter(thread -> !earlier.contains(thread)).count() == 1);
    }

    /**
     * Finds the live threads whose class is declared inside BleGatt by going through every thread
     * known to the JVM.
     */
    private static List<Thread> workers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getEnclosingClass() == BleGatt.class).collect(Collectors.toList());
    }

    @Test
    public void terminatingTheAppDisconnectsEveryDevice() {
        BluetoothDevice device = scan();
        new DevicesViewModel().connect(device);
        idle();
        BluetoothGatt gatt = bluetoothLe.getGatt(device).getGatt();
        assertTrue(shadowOf(gatt).isConnected());
        App.getInstance().onTerminate();
        // Termination removes the device from the registry and closes its GATT.
        assertNull(bluetoothLe.getGatt(device));
        assertTrue(shadowOf(gatt).isClosed());
    }

    private BleGatt connected() {
        BluetoothDevice device = scan();
        new DevicesViewModel().connect(device);
        idle();
        BleGatt gatt = bluetoothLe.getGatt(device);
        // Once discovery runs, getService on this GATT finds the bridge's service.
        gatt.getGatt().discoverServices();
        return gatt;
    }

    @Test
    public void blockingRequestsReturnTheBridgesAnswer() {
        BleGatt gatt = connected();
        BluetoothGattService service = gatt.getGatt().getService(Bridge.SERVICE);
        // A blocking call returns the status from the answer, 0 meaning GATT_SUCCESS.
        assertEquals(0, gatt.setCharacteristicNotification(service.getCharacteristic(Bridge.SERIAL_IN), true));
        BluetoothGattCharacteristic uart = service.getCharacteristic(Bridge.UART);
        assertEquals(0, gatt.readCharacteristic(uart));
        // The bridge refuses the next write.
        ShadowBluetoothGatt link = shadowOf(gatt.getGatt());
        BluetoothGattCallback bridgeSide = link.getGattCallback();
        // Only write answers reach the app through this wrapper, and each one carries
        // GATT_WRITE_NOT_PERMITTED instead of the bridge's status.
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                bridgeSide.onCharacteristicWrite(g, c, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
            }
        });
        // The refused write returns that non-zero status.
        assertNotEquals(0, gatt.writeCharacteristic(uart));
    }

    @Test
    public void blockingRequestsWithoutAnAnswerTimeOutAndTheQueueGoesOn() throws Exception {
        BleGatt gatt = connected();
        BluetoothGattService service = gatt.getGatt().getService(Bridge.SERVICE);
        // The serial output cannot be read, so no answer comes; the answer to another write
        // does not end the wait.
        FutureTask<Integer> read = new FutureTask<>(() -> gatt.readCharacteristic(service.getCharacteristic(Bridge.SERIAL_OUT)));
        new Thread(read).start();
        // Reads BleGatt's private blocking flag so the unrelated write below happens while the
        // read is waiting.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(gatt, "blocking"));
        // This write goes straight to the Android GATT, past BleGatt's queue, and its answer must
        // not end the read's wait.
        gatt.getGatt().writeCharacteristic(service.getCharacteristic(Bridge.PINCODE_SWITCH));
        assertEquals(-3, (int) read.get());
        // A request that cannot start times out as well.
        assertEquals(-3, gatt.setCharacteristicNotification(null, true));
        // After two timeouts the queue still serves a non-blocking write. The call returns true at
        // once, and the value reaches the bridge later.
        BluetoothGattCharacteristic uart = service.getCharacteristic(Bridge.UART);
        uart.setValue(new byte[]{2, 0, 0, 0, 0, 0});
        assertTrue(gatt.writeCharacteristicNonBlock(uart));
        waitFor(() -> bridge.value(Bridge.UART)[0] == 2);
    }
}
