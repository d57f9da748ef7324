/*
 * Hosts a bottom navigation bar that swaps a setup fragment and a data fragment in one container,
 * for the Bluetooth device passed in the launching intent's "device" extra. onCreate reads that
 * device, shows the setup fragment, marks the matching navigation item, then attaches the
 * selection listener and turns off item shifting. Fragments can get the device through getDevice.
 */
package tw.com.bralavia.blers232.ui.dashboard;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import java.lang.reflect.Field;

import tw.com.bralavia.blers232.R;
import tw.com.bralavia.blers232.ui.data.DataModeFragment;
import tw.com.bralavia.blers232.ui.setup.SetupModeFragment;
import tw.com.bralavia.blers232.utils.LogUtil;

public class DashboardActivity extends AppCompatActivity {
	private BottomNavigationView mBottomNavigation;

	private BluetoothDevice device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);

		// The "device" extra is required: the next line dereferences it, so a launch without it
		// throws before any fragment is shown.
		device = getIntent().getParcelableExtra("device");
		LogUtil.i(device.getAddress() + ":" + device.toString());

		switchToSetupFragment();

		mBottomNavigation = findViewById(R.id.bottom_navigation);
		// The item is selected before the listener is attached, so this call does not run the
		// listener and replace the setup fragment a second time.
		mBottomNavigation.setSelectedItemId(R.id.action_setup_mode);
		mBottomNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
		disableShiftMode(mBottomNavigation);
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
		@Override
		public boolean onNavigationItemSelected(@NonNull MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_setup_mode:
					switchToSetupFragment();
					return true;
				case R.id.action_data_mode:
					switchToDataFragment();
					return true;
				default:
					// Unknown item ids still return true, so the item is shown as selected while
					// the displayed fragment stays as it was.
					return true;
			}
		}
	};

	private void switchToSetupFragment() {
		switchFragment(SetupModeFragment.getInstance());
	}

	private void switchToDataFragment() {
		switchFragment(DataModeFragment.getInstance());
	}

	/**
	 * replace drops whatever fragment is in the container, and no back stack entry is added, so
	 * Back leaves the activity instead of returning to the previous tab.
	 */
	private void switchFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, fragment);
		transaction.commit();
	}

	@SuppressLint("RestrictedApi")
	private void disableShiftMode(BottomNavigationView view) {
		BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
		try {
			// Reads a private field of the menu view by name; if that field does not exist, the
			// NoSuchFieldException branch logs it and the bar keeps its default shifting
			// behaviour.
			Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
			shiftingMode.setAccessible(true);
			shiftingMode.setBoolean(menuView, false);
			shiftingMode.setAccessible(false);
			// Each item view has its own shifting flag, so every child is switched off too, and
			// re-checking its current state makes it redraw with the new layout.
			for (int i = 0; i < menuView.getChildCount(); i++) {
				BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
				//noinspection RestrictedApi
				item.setShiftingMode(false);
				// set once again checked value, so view will be updated
				//noinspection RestrictedApi
				item.setChecked(item.getItemData().isChecked());
			}
		} catch (NoSuchFieldException e) {
			Log.e("BNVHelper", "Unable to get shift mode field", e);
		} catch (IllegalAccessException e) {
			Log.e("BNVHelper", "Unable to change value of shift mode", e);
		}
	}

}
