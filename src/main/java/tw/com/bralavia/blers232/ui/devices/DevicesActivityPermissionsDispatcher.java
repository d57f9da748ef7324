/*
 * Routes DevicesActivity's fine-location permission check: when the permission is already held it
 * calls onBleGranted at once, otherwise it requests it under request code 0. When the activity
 * forwards the result with that code, it calls onBleGranted if the grant results pass verification
 * and onBleDenied if not.
 */
package tw.com.bralavia.blers232.ui.devices;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class DevicesActivityPermissionsDispatcher {
	private static final String[] PERMISSION_ONBLEGRANTED = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

	private static final int REQUEST_ONBLEGRANTED = 0;

	private DevicesActivityPermissionsDispatcher() {
	}

	static void onBleGrantedWithPermissionCheck(DevicesActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONBLEGRANTED)) {
			target.onBleGranted();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_ONBLEGRANTED, REQUEST_ONBLEGRANTED);
		}
	}

	static void onRequestPermissionsResult(DevicesActivity target, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_ONBLEGRANTED:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.onBleGranted();
				} else {
					target.onBleDenied();
				}
				break;
			// Results for any other request code are ignored.
			default:
				break;
		}
	}
}
