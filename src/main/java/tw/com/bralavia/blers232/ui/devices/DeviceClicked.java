/*
 * Event carrying the Bluetooth device whose row was tapped, posted on the EventBus and handled by
 * DevicesActivity.
 */
package tw.com.bralavia.blers232.ui.devices;

import android.bluetooth.BluetoothDevice;

class DeviceClicked {
	private final BluetoothDevice device;

	public DeviceClicked(BluetoothDevice device) {
		this.device = device;
	}

	public BluetoothDevice getDevice() {
		return device;
	}
}
