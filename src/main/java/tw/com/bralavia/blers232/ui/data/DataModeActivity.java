/*
 * Sends text typed by the user to a BLE device's write characteristic in pieces of up to 20
 * characters and shows incoming values in a text view, newest at the top. onCreate wires the
 * buttons, gets the shared BleGatt for the intent's device, installs btCallback and starts service
 * discovery. Discovery fills the write and read characteristics and enables notifications on the
 * read one. A send stores the text in mDataBuffer and writes its first piece; each write callback
 * drops that piece and writes the next until the buffer is empty, then re-enables the send button.
 */
package tw.com.bralavia.blers232.ui.data;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import tw.com.bralavia.blers232.App;
import tw.com.bralavia.blers232.R;
import tw.com.bralavia.blers232.ui.setup.SetupModeActivity;
import tw.com.bralavia.blers232.utils.ActivityUtil;
import tw.com.bralavia.blers232.utils.LogUtil;
import tw.com.bralavia.bluetoothlelibrary.BleGatt;
import tw.com.bralavia.bluetoothlelibrary.BleService.WriteService;
import tw.com.bralavia.bluetoothlelibrary.BluetoothLe;

public class DataModeActivity extends AppCompatActivity {
	private BluetoothDevice mDevice;
	private BluetoothLe mBluetoothLe;
	private BleGatt mGatt;
	private BluetoothGattCharacteristic mWriteChar;
	private BluetoothGattCharacteristic mReadChar;
	private TextView mTextRead;
	private Button mButtonSend;
	private EditText mEditInput;
	/**
	 * Text not yet written; its first 20 characters are the piece currently being written.
	 */
	private String mDataBuffer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_mode);
		mTextRead = findViewById(R.id.text_read);
		mEditInput = findViewById(R.id.edit_input);
		mButtonSend = findViewById(R.id.button_send);
		findViewById(R.id.button_setup_mode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("device", mDevice);
				ActivityUtil.startActivity(DataModeActivity.this, SetupModeActivity.class, bundle);
				finish();
			}
		});
		findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mEditInput.setText("");

			}
		});
		setOnClickButtonSend();

		mDevice = getIntent().getParcelableExtra("device");
		mBluetoothLe = App.getInstance().getBluetoothLe();
		mGatt = mBluetoothLe.getGatt(mDevice);
		mGatt.setCallback(btCallback);
		// The callback is installed before discovery starts, so the discovery result reaches
		// btCallback.
		mGatt.getGatt().discoverServices();
		mButtonSend.requestFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The two flags occupy different bits, so adding them gives the same value as OR-ing them:
		// keyboard hidden and window panned.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN + WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	protected void setOnClickButtonSend() {
		mButtonSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clicks do nothing until discovery has found the write characteristic, or when
				// the input is empty.
				if (mWriteChar == null || mEditInput.getText().toString().equals("")) {
					return;
				}

				// The button stays disabled while a multi-piece write is in progress, so a second
				// send cannot overwrite mDataBuffer mid-sequence.
				mButtonSend.setEnabled(false);
				mDataBuffer = mEditInput.getText().toString();
				writeData();
			}
		});
	}

	protected void writeData() {
		String data;
		// Example: with a 45-character buffer, characters 0 to 19 are written now and the rest
		// waits for the write callback.
		if (mDataBuffer.length() > 20)
			data = mDataBuffer.substring(0, 20);
		else
			data = mDataBuffer;

		LogUtil.i(mWriteChar + " write " + data + " ble");
		mWriteChar.setValue(data);       //因為是convert到String, 所以一次傳20byte
		mGatt.getGatt().writeCharacteristic(mWriteChar);
	}

	private BluetoothLe.BluetoothLeCallback btCallback = new BluetoothLe.BluetoothLeCallback() {

		@Override
		public void onConnected(BluetoothDevice device) {
		}

		@Override
		public void onDisonnected(BluetoothDevice device) {
			// Losing the connection closes this screen.
			finish();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			LogUtil.i("onServicesDiscovered callback");
			BluetoothGattService service = gatt.getService(UUID.fromString(WriteService.SERVICE_UUID));
			if (service != null) {
				mWriteChar = service.getCharacteristic(UUID.fromString(WriteService.WRITE_UUID));
				mReadChar = service.getCharacteristic(UUID.fromString(WriteService.READ_UUID));
				// Enabling notifications on the read characteristic is what routes device data
				// into onCharacteristicChanged.
				mGatt.setCharacteristicNotification(mReadChar, true);
			}

			// If any of the service, write or read characteristic is missing, the user is told and
			// the activity finishes, on the UI thread.
			if (service == null || mWriteChar == null || mReadChar == null) {
				// A missing service or characteristic shows a message and closes the screen; the
				// toast and finish run on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(DataModeActivity.this, getString(R.string.service_not_found), Toast.LENGTH_LONG).show();
						finish();
					}
				});
			}
			// This also runs on the not-found path, where the activity is already finishing.
			runOnUiThread (new Runnable () {
				public void run() {
					mButtonSend.setEnabled(true);
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothDevice device, String uuid, byte[] value, int status) {
			// The bytes are decoded with the platform default charset.
			final String str = new String(value);
			LogUtil.d("onCharacteristicChanged:" + str);
			runOnUiThread(new Runnable() {
				public void run() {
					// New text is prepended, so the latest value is on the first line.
					mTextRead.setText(str + "\n" + mTextRead.getText().toString());
				}
			});
		}

		@Override
		public void onCharacteristicRead(BluetoothDevice device, String uuid, byte[] value, final int status) {
			final String str = new String(value);
			LogUtil.d("onCharacteristicRead:" + str);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mTextRead.setText(str + "\n" + mTextRead.getText().toString());
				}
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothDevice device,String uuid, byte[] value, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				LogUtil.e("writed error, value:" + new String(value) + "(" + value.length+")" + ", status:" + status+", UUID:" + uuid);
			}

			// A failed status is only logged; the piece is still dropped and not retried. Example:
			// a 45-character buffer leaves 25 after the first write, 5 after the second and ""
			// after the third, so three writes are sent.
			mDataBuffer = mDataBuffer.length() > 20 ? mDataBuffer.substring(20) : "";
			if (mDataBuffer.length() > 0) {
				writeData();
			} else {
				// Posting through the input view's handler runs the re-enable on the UI thread.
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
