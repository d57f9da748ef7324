/*
 * Holds a BluetoothDevice together with an RSSI value; both public fields are set by the
 * constructor.
 */
package tw.com.bralavia.bluetoothlelibrary;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    public BluetoothDevice device = null;
    public int rssi = 0;

    public BleDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }
}
