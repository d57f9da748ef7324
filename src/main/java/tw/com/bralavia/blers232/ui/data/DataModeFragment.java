/*
 * Sends typed text to the dashboard's device and shows what comes back. onViewCreated takes the
 * device's BleGatt from the App-wide BluetoothLe, installs btCallback and starts service
 * discovery. The discovery callback looks up the write and read characteristics, turns on
 * notifications for the read one and enables the send button. A send copies the input into
 * mDataBuffer and writes its head. Each onCharacteristicWrite then trims the buffer and writes
 * again, until the buffer is empty and the button comes back. Read and notified values are put in
 * the read view on the UI thread.
 */
package tw.com.bralavia.blers232.ui.data;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import tw.com.bralavia.blers232.App;
import tw.com.bralavia.blers232.R;
import tw.com.bralavia.blers232.ui.dashboard.DashboardActivity;
import tw.com.bralavia.blers232.utils.LogUtil;
import tw.com.bralavia.bluetoothlelibrary.BleGatt;
import tw.com.bralavia.bluetoothlelibrary.BleService.WriteService;
import tw.com.bralavia.bluetoothlelibrary.BluetoothLe;

/**
 * DataModeActivity's work inside DashboardActivity, for the dashboard's device: typed text goes
 * out in chunks of at most 20 characters, and each received value goes on top of the read view.
 */
public class DataModeFragment extends Fragment {
	private BluetoothDevice mDevice;
	private BluetoothLe mBluetoothLe;
	private BleGatt mGatt;
	/**
	 * Null until onServicesDiscovered finds it, and the send click returns early while it is null.
	 */
	private BluetoothGattCharacteristic mWriteChar;
	private BluetoothGattCharacteristic mReadChar;
	private TextView mTextRead;
	private Button mButtonSend;
	private EditText mEditInput;
	/**
	 * Text not yet acknowledged by the device; its first 20 characters are the chunk in flight. It
	 * is null until the first send.
	 */
	private String mDataBuffer;

	public static DataModeFragment getInstance() {
		return new DataModeFragment();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_data_mode, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTextRead = view.findViewById(R.id.text_read);
		mEditInput = view.findViewById(R.id.edit_input);
		mButtonSend = view.findViewById(R.id.button_send);
		// The bottom navigation bar switches modes here.
		view.findViewById(R.id.button_setup_mode).setVisibility(View.GONE);
		view.findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mEditInput.setText("");

			}
		});
		setOnClickButtonSend();

		// The fragment must sit in a DashboardActivity, or this cast throws.
		mDevice = ((DashboardActivity) getActivity()).getDevice();
		mBluetoothLe = App.getInstance().getBluetoothLe();
		mGatt = mBluetoothLe.getGatt(mDevice);
		// The callback is installed before discovery is requested, so the discovery result is
		// delivered to this fragment.
		mGatt.setCallback(btCallback);
		mGatt.getGatt().discoverServices();
		mButtonSend.requestFocus();
	}

	protected void setOnClickButtonSend() {
		mButtonSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// With no write characteristic or an empty field, the click does nothing and the
				// button stays enabled.
				if (mWriteChar == null || mEditInput.getText().toString().equals("")) {
					return;
				}

				// The button stays disabled until the last chunk's write callback re-enables it,
				// so a second send cannot interleave with a buffer still being sent.
				mButtonSend.setEnabled(false);
				mDataBuffer = mEditInput.getText().toString();
				writeData();
			}
		});
	}

	/**
	 * Needs mWriteChar and a non-empty mDataBuffer. It only reads the buffer;
	 * onCharacteristicWrite is what shortens it after each write is reported.
	 */
	protected void writeData() {
		String data;
		// Only the first 20 characters go in one write; each later chunk is started from
		// onCharacteristicWrite.
		if (mDataBuffer.length() > 20)
			data = mDataBuffer.substring(0, 20);
		else
			data = mDataBuffer;

		LogUtil.i(mWriteChar + " write " + data + " ble");
		mWriteChar.setValue(data);
		mGatt.getGatt().writeCharacteristic(mWriteChar);
	}

	private BluetoothLe.BluetoothLeCallback btCallback = new BluetoothLe.BluetoothLeCallback() {

		@Override
		public void onConnected(BluetoothDevice device) {
		}

		@Override
		public void onDisonnected(BluetoothDevice device) {
			// Losing the link closes the dashboard.
			getActivity().finish();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			LogUtil.i("onServicesDiscovered callback");
			BluetoothGattService service = gatt.getService(UUID.fromString(WriteService.SERVICE_UUID));
			if (service != null) {
				mWriteChar = service.getCharacteristic(UUID.fromString(WriteService.WRITE_UUID));
				mReadChar = service.getCharacteristic(UUID.fromString(WriteService.READ_UUID));
				// Notifications on the read characteristic are what drive onCharacteristicChanged
				// below.
				mGatt.setCharacteristicNotification(mReadChar, true);
			}

			if (service == null || mWriteChar == null || mReadChar == null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getActivity(), getString(R.string.service_not_found), Toast.LENGTH_LONG).show();
						getActivity().finish();
					}
				});
			}
			// This is posted whether or not the lookup succeeded; after a failure, the finish
			// posted above runs first.
			getActivity().runOnUiThread (new Runnable () {
				public void run() {
					mButtonSend.setEnabled(true);
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothDevice device, String uuid, byte[] value, int status) {
			final String str = new String(value);
			LogUtil.d("onCharacteristicChanged:" + str);
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// The newest value goes first and the whole earlier text is kept below it, so
					// the view grows with every value.
					mTextRead.setText(str + "\n" + mTextRead.getText().toString());
				}
			});
		}

		@Override
		public void onCharacteristicRead(BluetoothDevice device, String uuid, byte[] value, final int status) {
			final String str = new String(value);
			LogUtil.d("onCharacteristicRead:" + str);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mTextRead.setText(str + "\n" + mTextRead.getText().toString());
				}
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothDevice device,String uuid, byte[] value, int status) {
			// A failed write is only logged, and sending continues with the next chunk.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				LogUtil.e("writed error, value:" + new String(value) + "(" + value.length+")" + ", status:" + status+", UUID:" + uuid);
			}

			// The chunk just written is dropped whatever the status.
			mDataBuffer = mDataBuffer.length() > 20 ? mDataBuffer.substring(20) : "";
			// For a 45-character input the writes carry characters 0–19, 20–39 and then 40–44.
			// After the third callback the buffer is "" and the button is enabled again.
			if (mDataBuffer.length() > 0) {
				writeData();
			} else {
				// The edit field's handler posts to the main thread, where the button may be
				// changed.
				mEditInput.getHandler().post(new Runnable() {
					@Override
					public void run() {
						mButtonSend.setEnabled(true);
					}
				});
			}
		}

		@Override
		public void onError(BluetoothDevice device) {
			LogUtil.d("error");
		}
	};
}
