/*
 * Holds the observable state of the devices screen and forwards scan and connection requests to
 * the app-wide BluetoothLe. Scan results fill devices with one entry per address, scanning follows
 * starts and stops made here, and a completed connection sets connectedDevice, which
 * DevicesActivity watches.
 */
package tw.com.bralavia.blers232.ui.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.databinding.ObservableArrayList;
import android.databinding.ObservableField;

import tw.com.bralavia.blers232.App;
import tw.com.bralavia.blers232.utils.LogUtil;
import tw.com.bralavia.bluetoothlelibrary.BleDevice;
import tw.com.bralavia.bluetoothlelibrary.BluetoothLe;

public class DevicesViewModel
{
	public final ObservableArrayList<BleDevice> devices = new ObservableArrayList<>();
	public final ObservableField<Boolean> scanning = new ObservableField<>(false);
	public final ObservableField<BluetoothDevice> connectedDevice = new ObservableField<>();

	private BluetoothLe bluetoothLe;

	public DevicesViewModel() {
		bluetoothLe = App.getInstance().getBluetoothLe();
	}

	/**
	 * Turning the scan off also empties the list; turning it on empties it through startScan.
	 */
	public void toggleScan() {
		if (!bluetoothLe.isScanning()) {
			startScan();
		} else {
			devices.clear();
			stopScan();
		}
	}

	public void startScan() {
		// The list is emptied on every start, so each scan rebuilds it from new results.
		devices.clear();
		scanning.set(true);
		bluetoothLe.startLeScan(mLeScanCallback);      //start scan bluetooth
	}

	public void stopScan() {
		scanning.set(false);
		// The same callback instance is passed to stop as to start.
		bluetoothLe.stopLeScan(mLeScanCallback);
	}

	public void connect(BluetoothDevice device) {
		LogUtil.i("connect to " + device.getName());
		bluetoothLe.connect(device, mBluetoothCallback);
	}

	public void disconnectAll() {
		bluetoothLe.disconnectAll();
	}

	public boolean isBtEnable() {
		return bluetoothLe.isBtEnable();
	}

	//scanning function
	BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			// Results that arrive after the scan was stopped are dropped.
			if (!bluetoothLe.isScanning()) return;
			// One entry per address. A repeat address updates rssi on the existing entry and sets
			// it again, so the list reports the change and its row is redrawn.
			for (BleDevice bt : devices) {
				if (bt.device.getAddress().equals(device.getAddress())) {
					bt.rssi = rssi;
					devices.set(devices.indexOf(bt), bt);
					return;
				}
			}

			// A new address is appended, so rows appear in order of first sighting.
			devices.add(new BleDevice(device, rssi));
		}
	};

	BluetoothLe.BluetoothLeCallback mBluetoothCallback = new BluetoothLe.BluetoothLeCallback() {
		@Override
		public void onConnected(BluetoothDevice device) {
			// Only the connection event is acted on; every other callback here is empty.
			connectedDevice.set(device);
		}

		@Override
		public void onDisonnected(BluetoothDevice device) {
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		}

		@Override
		public void onCharacteristicChanged(BluetoothDevice device, String uuid, byte[] value, int status) {
		}

		@Override
		public void onCharacteristicRead(BluetoothDevice device, String uuid, byte[] value, int status) {
		}

		@Override
		public void onCharacteristicWrite(BluetoothDevice device, String uuid, byte[] value, int status) {
		}

		@Override
		public void onError(BluetoothDevice device) {
		}
	};
}
