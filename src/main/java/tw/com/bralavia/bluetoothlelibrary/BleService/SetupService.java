/*
 * Holds only the UUID strings for one service and five of its characteristics, with no methods and
 * no base class. Its service UUID is the same one ReadService and WriteService match.
 */
package tw.com.bralavia.bluetoothlelibrary.BleService;

public class SetupService {
    public static final String SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String UART_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String PINCODE_UUID = "0000fff3-0000-1000-8000-00805f9b34fb";
    public static final String PINCODE_SWITCH_UUID = "0000fff5-0000-1000-8000-00805f9b34fb";
    public static final String SSID_UUID = "0000fff6-0000-1000-8000-00805f9b34fb";
    public static final String RESET_TO_DEFAULT_UUID = "0000fff7-0000-1000-8000-00805f9b34fb";
}
