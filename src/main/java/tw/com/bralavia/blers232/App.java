/*
 * Keeps the running application in a static field and creates the shared BluetoothLe instance at
 * startup, disconnecting all its connections when the application terminates.
 */
package tw.com.bralavia.blers232;

import android.app.Application;
import android.util.Log;

import tw.com.bralavia.bluetoothlelibrary.BluetoothLe;

public class App extends Application {

    private static App sInstance;

    private BluetoothLe bluetoothLe;

    @Override
    public void onCreate() {
        Log.d("", "BleToolkit App Created");
        super.onCreate();

        sInstance = this;

        bluetoothLe = BluetoothLe.getInstance(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        bluetoothLe.disconnectAll();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static App getInstance() {
        return sInstance;
    }

    public BluetoothLe getBluetoothLe() {
        return bluetoothLe;
    }
}
