/*
 * Abstract base that holds a remote device and one of its GATT services for subclasses. Each
 * subclass checks a service's UUID and picks out characteristics in its constructor, and both
 * fields are set once at construction.
 */
package tw.com.bralavia.bluetoothlelibrary.BleService;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

public abstract class GenerialBleService {
    protected final BluetoothDevice device;
    protected final BluetoothGattService service;

    public GenerialBleService(BluetoothDevice device, BluetoothGattService service)
    {
        this.device = device;
        this.service = service;
    }

    /**
     * The parameter type is BluetoothGattServer, so the subclasses' isCorrectService methods
     * taking a BluetoothGattService are separate overloads; this version returns false for every
     * argument.
     */
    public static boolean isCorrectService(BluetoothGattServer service)
    {
        return false;
    }


}
