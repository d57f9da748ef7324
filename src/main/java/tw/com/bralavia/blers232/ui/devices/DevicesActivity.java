/*
 * Scanning screen that lists nearby BLE devices through DevicesViewModel and DevicesAdapter, and
 * opens the setup screen once a tapped device connects. Each resume checks the location permission
 * through the dispatcher; when granted and Bluetooth is usable it disconnects everything and
 * restarts the scan, and each pause stops it. A row tap arrives as a DeviceClicked event, stops
 * the scan and connects. The view model's connectedDevice change then starts SetupModeActivity
 * with the device under "device".
 */
package tw.com.bralavia.blers232.ui.devices;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import tw.com.bralavia.blers232.R;
import tw.com.bralavia.blers232.databinding.ActivityDevicesBinding;
import tw.com.bralavia.blers232.ui.setup.SetupModeActivity;
import tw.com.bralavia.blers232.utils.ActivityUtil;

@RuntimePermissions
public class DevicesActivity extends AppCompatActivity {
	private static final int REQUEST_ENABLE_BT = 1;

	private ActivityDevicesBinding mBinding;
	private DevicesViewModel mViewModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate and unregistered in onDestroy, so tap events are received for the
		// whole life of the activity.
		EventBus.getDefault().register(this);
		mBinding = DataBindingUtil.setContentView(this, R.layout.activity_devices);
		mViewModel = new DevicesViewModel();
		mViewModel.connectedDevice.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
			@Override
			public void onPropertyChanged(Observable observable, int i) {
				// The callback fires on every set of the field, so a null or non-device value is
				// skipped.
				if (!(mViewModel.connectedDevice.get() instanceof BluetoothDevice)) {
					return;
				}
				// Property callbacks run on whatever thread set the field, so starting the next
				// activity is moved to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putParcelable("device", mViewModel.connectedDevice.get());
						ActivityUtil.startActivity(DevicesActivity.this, SetupModeActivity.class, bundle);
					}
				});
			}
		});
		mBinding.setVm(mViewModel);
		// The adapter reads the view model's own list, so scan results fill the rows directly.
		mBinding.recyclerDevices.setAdapter(new DevicesAdapter(mViewModel.devices));
		mBinding.recyclerDevices.setLayoutManager(new LinearLayoutManager(this));

	}

	@Override
	protected void onResume() {
		super.onResume();
		DevicesActivityPermissionsDispatcher.onBleGrantedWithPermissionCheck(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mViewModel.stopScan();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		DevicesActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
	void onBleGranted() {
		// Check BLE is enable, if not, check BT is enable
		// Finally if BT still not enable request enable bluetooth
		if (mViewModel.isBtEnable()) {
			// Dropping old connections before scanning means returning to this screen starts from
			// no connected device. If the view model reports Bluetooth unusable while the adapter
			// is on, neither branch runs.
			mViewModel.disconnectAll();
			mViewModel.startScan();
		} else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The result is not handled here; the next onResume runs the permission check and this
			// method again.
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	@OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
	void onBleDenied() {
		// Denying the permission closes the screen.
		finish();
	}

	@Subscribe
	public void onDeviceClicked(DeviceClicked clicked) {
		// Scanning stops before the connection attempt starts.
		mViewModel.stopScan();
		mViewModel.connect(clicked.getDevice());
	}

}
