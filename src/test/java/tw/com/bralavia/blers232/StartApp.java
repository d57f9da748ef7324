/*
 * Launches the devices screen, has the fixture's bridge advertise once at -60, runs pending work,
 * then prints each laid-out row's name, address and signal text to standard output without
 * asserting anything.
 */
package tw.com.bralavia.blers232;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import tw.com.bralavia.blers232.ui.devices.DevicesActivity;

/**
 * The start (not a test): the app in its host with the bridge in range; prints the device list
 * after the scan. Run it with: mvn test -Dtest=StartApp
 */
public class StartApp extends BridgeFixture {
    @Test
    public void start() {
        DevicesActivity devices = launch().get();
        bridge.advertise(-60);
        idle();
        RecyclerView list = devices.findViewById(R.id.recycler_devices);
        // Only the rows the RecyclerView currently holds as child views are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(text(list, i, R.id.deviceName) + "  " + text(list, i, R.id.deviceAddress) + "  " + text(list, i, R.id.deviceRssi));
        }
    }
}
