/*
 * Process-wide entry point for Bluetooth LE: it starts and stops scans on the system adapter and
 * keeps one BleGatt per device address. connect() replaces any connection for that address with a
 * new BleGatt that reports to the given callback. disconnect and disconnectAll disconnect and
 * close each BleGatt before dropping its entry, and BluetoothLeCallback is the listener each
 * BleGatt calls.
 */
package tw.com.bralavia.bluetoothlelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class BluetoothLe {
    private final static String TAG = "Ble";

    private boolean scanning;
    private static BluetoothLe sInstance;
    private final Context mContext;
    private final BluetoothManager bluetoothManager;
    private final BluetoothAdapter mBluetoothAdapter;
    private final Handler mHandler;
    /**
     * Keyed by BluetoothDevice.getAddress(), so there is at most one BleGatt per address.
     */
    private HashMap<String, BleGatt> gatts;

    private BluetoothLe(Context context) {
        scanning = false;
        gatts = new HashMap<>();
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mContext = context;
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // new Handler() binds to the Looper of the thread that first calls getInstance, and that
        // thread must have one.
        mHandler = new Handler();
    }

    /**
     * Only the first call's context is used; later calls get the same instance and their context
     * is ignored.
     */
    public static synchronized BluetoothLe getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothLe(context);
        }
        return sInstance;
    }

    /**
     * The flag tracks only this object's calls: while it is set, a second start is ignored even
     * with another callback.
     */
    public void startLeScan(BluetoothAdapter.LeScanCallback cb) {
        if (scanning == false) {
            scanning = true;
            mBluetoothAdapter.startLeScan(cb);
        }
    }

    public void stopLeScan(BluetoothAdapter.LeScanCallback cb) {
        if (scanning == true) {
            scanning = false;
            mBluetoothAdapter.stopLeScan(cb);
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isBtEnable() {
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * An existing entry for the address is disconnected and closed first; the new BleGatt is
     * stored before it connects.
     */
    public void connect(BluetoothDevice device, BluetoothLeCallback cb) {
        if (getGatt(device) != null) {
            disconnect(device);
        }
        BleGatt gatt = new BleGatt(mContext, device);
        gatts.put(device.getAddress(), gatt);
        gatt.setCallback(cb);
        gatt.connect();
    }

    public void disconnect(BluetoothDevice device) {
        BleGatt gatt = getGatt(device);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatts.remove(device.getAddress());
        }
    }

    /**
     * The map is cleared after the loop, since removing entries while iterating would break the
     * iteration.
     */
    public void disconnectAll() {
        for (Map.Entry<String, BleGatt> entry : gatts.entrySet()) {
            entry.getValue().disconnect();
            entry.getValue().close();
        }
        gatts.clear();
    }

    public BleGatt getGatt(BluetoothDevice device) {
        if (gatts.containsKey(device.getAddress())) {
            return gatts.get(device.getAddress());
        } else {
            return null;
        }
    }

    public interface BluetoothLeCallback {
        void onServicesDiscovered(BluetoothGatt gatt, int status);

        void onConnected(BluetoothDevice device);

        void onDisonnected(BluetoothDevice device);

        void onError(BluetoothDevice device);

        void onCharacteristicRead(BluetoothDevice device, String characteristic, byte[] value, int status);

        void onCharacteristicWrite(BluetoothDevice device, String characteristic, byte[] value, int status);

        void onCharacteristicChanged(BluetoothDevice device, String characteristic, byte[] value, int status);
    }
}
