/*
 * Wraps the fixed-UUID service and exposes its write and read characteristics. The constructor
 * picks both out in one pass over the service's characteristics, and callers reach them through
 * the two getters. READ_UUID holds the same value ReadService looks for, so both classes can
 * reference one characteristic.
 */
package tw.com.bralavia.bluetoothlelibrary.BleService;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class WriteService extends GenerialBleService {
    public static final String SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_UUID   = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String READ_UUID    = "0000fff4-0000-1000-8000-00805f9b34fb";

    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;

    public static boolean isCorrectService(BluetoothGattService service)
    {
        return (service.getUuid().toString().compareTo(SERVICE_UUID) == 0);
    }

    public WriteService(BluetoothDevice device, BluetoothGattService service) {
        super(device, service);
        // The else-if is enough because the two UUIDs differ. Comparison is case-sensitive, and a
        // repeated UUID keeps the last match.
        for (BluetoothGattCharacteristic characteristic : this.service.getCharacteristics())
        {
            if (characteristic.getUuid().toString().equals(WRITE_UUID))
            {
                this.writeCharacteristic = characteristic;
            }
            else if (characteristic.getUuid().toString().equals(READ_UUID))
            {
                this.readCharacteristic = characteristic;
            }
        }
    }

    /**
     * Returns null when the service had no characteristic with WRITE_UUID; the read getter behaves
     * the same way for READ_UUID.
     */
    public BluetoothGattCharacteristic getWriteCharacteristic() {
        return writeCharacteristic;
    }
    public BluetoothGattCharacteristic getReadCharacteristic() {
        return readCharacteristic;
    }
}
