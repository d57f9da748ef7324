/*
 * Wraps one GATT service whose UUID matches the fixed string below. It adds nothing beyond the
 * device and service that the base class stores.
 */
package tw.com.bralavia.bluetoothlelibrary.BleService;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

public class ConnectionControlService extends GenerialBleService {
    public static final String UUID = "f000ccc0-0451-4000-b000-000000000000";

    public ConnectionControlService(BluetoothDevice device, BluetoothGattService service)
    {
        super(device, service);
    }

    public static boolean isCorrectService(BluetoothGattService service)
    {
        // The string comparison is case-sensitive, and UUID.toString() yields lowercase hex, so a
        // match needs the lowercase constant.
        return (service.getUuid().toString().compareTo(UUID) == 0);
    }
}
