/*
 * Stand-in for the Bluetooth LE to RS-232 bridge, the device the app talks to, on top of
 * Robolectric's Bluetooth shadows. It is not the hardware: it answers a running LE scan, accepts a
 * GATT connection, offers the bridge's service, keeps its settings, records what the app sends to
 * its serial port and pushes serial input back as notifications.
 */
package bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public class Bridge {
    public static final UUID SERVICE = uuid("ffe0");
    public static final UUID SERIAL_OUT = uuid("fff1");
    public static final UUID UART = uuid("fff2");
    public static final UUID PINCODE = uuid("fff3");
    public static final UUID SERIAL_IN = uuid("fff4");
    public static final UUID PINCODE_SWITCH = uuid("fff5");
    public static final UUID SSID = uuid("fff6");
    public static final UUID RESET_TO_DEFAULT = uuid("fff7");
    private static final UUID CLIENT_CONFIG = uuid("2902");

    public final String name;
    public final String address;
    /** What the bridge holds, by characteristic. */
    private final Map<UUID, byte[]> values = new ConcurrentHashMap<>();
    /** Each write on fff1, as it left the serial port. */
    public final List<String> serialOut = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public Bridge(String name, String address) {
        this.name = name;
        this.address = address;
        values.put(SERIAL_IN, new byte[0]);
        values.put(UART, new byte[]{0, 0, 0, 0, 0, 0});
        values.put(PINCODE, new byte[]{(byte) 0xD2, 0x04, 0, 0});
        values.put(PINCODE_SWITCH, new byte[]{0});
        values.put(SSID, "BRIDGE\0\0".getBytes());
        values.put(RESET_TO_DEFAULT, new byte[]{0});
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    public byte[] value(UUID characteristic) {
        return values.get(characteristic).clone();
    }

    public void setValue(UUID characteristic, byte[] value) {
        values.put(characteristic, value.clone());
    }

    /** One advertisement: every running LE scan sees a new BluetoothDevice for this bridge. */
    public void advertise(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
            shadowOf(device).setName(name);
            shadowOf(device).setGattConnectionInterceptor(this::accept);
            // Every callback gets an empty scan record, whereas a real LE advertisement carries
            // advertising data.
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    /** Serial input: sent to the app on fff4 once it has turned notifications on. */
    public void receiveSerial(String text) {
        BluetoothGattCharacteristic in = gatt.getService(SERVICE).getCharacteristic(SERIAL_IN);
        if (Arrays.equals(in.getDescriptor(CLIENT_CONFIG).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            in.setValue(text.getBytes());
            // The change reaches the app synchronously on the calling thread, whereas a phone
            // delivers it from a Bluetooth binder thread.
            app.onCharacteristicChanged(gatt, in);
        }
    }

    private void accept(BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Answer());
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        service.addCharacteristic(characteristic(SERIAL_OUT, BluetoothGattCharacteristic.PROPERTY_WRITE));
        service.addCharacteristic(characteristic(UART, readWrite));
        service.addCharacteristic(characteristic(PINCODE, readWrite));
        BluetoothGattCharacteristic in = characteristic(SERIAL_IN,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        in.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(in);
        service.addCharacteristic(characteristic(PINCODE_SWITCH, readWrite));
        service.addCharacteristic(characteristic(SSID, readWrite));
        service.addCharacteristic(characteristic(RESET_TO_DEFAULT, BluetoothGattCharacteristic.PROPERTY_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(in);
        // The link comes up after connectGatt has returned, as with a real device.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(values.containsKey(uuid) ? value(uuid) : new byte[0]);
        return characteristic;
    }

    /** Sits between the phone's GATT and the app: reads get what the bridge holds, writes are kept. */
    private class Answer extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            byte[] fresh = value(characteristic.getUuid());
            characteristic.setValue(fresh);
            app.onCharacteristicRead(gatt, characteristic, fresh, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (SERIAL_OUT.equals(characteristic.getUuid())) {
                serialOut.add(new String(characteristic.getValue()));
            } else {
                setValue(characteristic.getUuid(), characteristic.getValue());
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
