/*
 * Binds an OAD service on a device. isCorrectService tests a discovered service's UUID, and the
 * constructor scans that service's characteristics once, keeping references to two of them by
 * UUID. The two action strings are public constants for other code, and nothing here reads them.
 */
package tw.com.bralavia.bluetoothlelibrary.BleService;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class OadService extends GenerialBleService {
    public static final String UUID = "f000ffc0-0451-4000-b000-000000000000";
    private static final String oadImageNotify_UUID =   "f000ffc1-0451-4000-b000-000000000000";
    private static final String oadBlockRequest_UUID =  "f000ffc2-0451-4000-b000-000000000000";

    /**
     * Stays null if the service has no characteristic with the image-notify UUID; configC behaves
     * the same way for the block-request UUID.
     */
    private BluetoothGattCharacteristic dataC;
    private BluetoothGattCharacteristic configC;

    public static final String ACTION_PREPARE_FOR_OAD = "com.example.ti.ble.ti.profiles.ACTION_PREPARE_FOR_OAD";
    public static final String ACTION_RESTORE_AFTER_OAD = "com.example.ti.ble.ti.profiles.ACTION_RESTORE_AFTER_OAD";

    public OadService(BluetoothDevice device, BluetoothGattService service)
    {
        super(device, service);
        // Each characteristic is tested against both UUIDs with exact, case-sensitive equality; if
        // a UUID appears twice, the later characteristic wins.
        for (BluetoothGattCharacteristic characteristic : this.service.getCharacteristics())
        {
            if (characteristic.getUuid().toString().equals(oadImageNotify_UUID))
                this.dataC = characteristic;

            if (characteristic.getUuid().toString().equals(oadBlockRequest_UUID))
                this.configC = characteristic;
        }
    }

    public static boolean isCorrectService(BluetoothGattService service)
    {
        return (service.getUuid().toString().compareTo(UUID) == 0);
    }
}
