/*
 * Wraps the service with the fixed service UUID and keeps its read characteristic, found by
 * scanning the characteristics once at construction. The service UUID is the same one WriteService
 * and SetupService use, so any service passing this check also passes WriteService's.
 */
package tw.com.bralavia.bluetoothlelibrary.BleService;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class ReadService extends GenerialBleService
{
    private static final String SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String READ_UUID	 =	"0000fff4-0000-1000-8000-00805f9b34fb";

    private BluetoothGattCharacteristic readCharacteristic;

    public static boolean isCorrectService(BluetoothGattService service)
    {
        return (service.getUuid().toString().compareTo(SERVICE_UUID) == 0);
    }

    public ReadService(BluetoothDevice device, BluetoothGattService service)
    {
        super(device, service);
        for (BluetoothGattCharacteristic characteristic : this.service.getCharacteristics())
        {
            // This match ignores case, unlike the service check. If several characteristics match,
            // the last is kept, and if none match the field stays null.
            if (characteristic.getUuid().toString().equalsIgnoreCase(READ_UUID))
            {
                this.readCharacteristic = characteristic;
            }
        }
    }
}
