/*
 * Reads and edits the device's UART rate, its pin code with an on/off switch, and its SSID, and
 * can reset it. onViewCreated wires the four buttons, takes the shared BleGatt, installs mCallback
 * and starts discovery. The discovery callback fills the five characteristic fields and enables
 * the buttons. Each button issues a read, onCharacteristicRead routes the reply by UUID to a
 * dialog, and the dialog's OK writes the edited value back. The pin code dialog needs two replies
 * in a fixed order, joined through state kept in the callback.
 */
package tw.com.bralavia.blers232.ui.setup;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import tw.com.bralavia.blers232.App;
import tw.com.bralavia.blers232.R;
import tw.com.bralavia.blers232.ui.dashboard.DashboardActivity;
import tw.com.bralavia.blers232.utils.LogUtil;
import tw.com.bralavia.bluetoothlelibrary.BleGatt;
import tw.com.bralavia.bluetoothlelibrary.BleService.SetupService;
import tw.com.bralavia.bluetoothlelibrary.BluetoothLe;

/**
 * SetupModeActivity's work inside DashboardActivity, for the dashboard's device.
 */
public class SetupModeFragment extends Fragment {
    private Button mButtonBundRate;
    private Button mButtonPinCode;
    private Button mButtonSsid;
    private Button mButtonResetToDefault;
    private BluetoothDevice mDevice;
    private BluetoothLe mBluetoothLe ;
    private BleGatt mGatt;
    /**
     * This field and the four below are set only by onServicesDiscovered. The click handlers and
     * onCharacteristicRead use them without null checks, so they rely on discovery having run.
     */
    private BluetoothGattCharacteristic mUartChar;
    private BluetoothGattCharacteristic mPincodeChar;
    private BluetoothGattCharacteristic mPincodeSwitchChar;
    private BluetoothGattCharacteristic mSsidChar;
    private BluetoothGattCharacteristic mResetToDefaultChar;
    /**
     * Receives every BLE reply for this screen. Replies are matched to characteristics by
     * comparing the reported UUID string with each field's UUID string.
     */
    private BluetoothLe.BluetoothLeCallback mCallback = new BluetoothLe.BluetoothLeCallback() {
        // Pin code switch value, kept until the pin code itself has been read
        private byte[] mBtypePincodeSwitch;

        @Override
        public void onDisonnected(BluetoothDevice device) {
            // Without a connection no setting can be read or written, so the dashboard closes.
            getActivity().finish();
        }

        @Override
        public void onConnected(BluetoothDevice device) {
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtil.i("onServicesDiscovered callback");
            BluetoothGattService service = gatt.getService(UUID.fromString(SetupService.SERVICE_UUID));

            if(service!=null) {
                // Get characteristic
                mUartChar = service.getCharacteristic(UUID.fromString(SetupService.UART_UUID));
                mPincodeChar = service.getCharacteristic(UUID.fromString(SetupService.PINCODE_UUID));
                mPincodeSwitchChar = service.getCharacteristic(UUID.fromString(SetupService.PINCODE_SWITCH_UUID));
                mSsidChar = service.getCharacteristic(UUID.fromString(SetupService.SSID_UUID));
                mResetToDefaultChar = service.getCharacteristic(UUID.fromString(SetupService.RESET_TO_DEFAULT_UUID));
            }
            // If the service or any one of the five characteristics is missing, the dashboard
            // shows a message and closes.
            if(service == null ||
                    mUartChar == null ||
                    mPincodeChar==null||
                    mPincodeSwitchChar==null||
                    mSsidChar==null||
                    mResetToDefaultChar==null){

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(),
                                getString(R.string.service_not_found),
                                Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                });

            }
            // The buttons are enabled whether or not the lookup succeeded; after a failure, the
            // finish posted above runs first.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mButtonBundRate.setEnabled(true);
                    mButtonPinCode.setEnabled(true);
                    mButtonSsid.setEnabled(true);
                    mButtonResetToDefault.setEnabled(true);
                }
            });

        }

        @Override
        public void onCharacteristicChanged(BluetoothDevice device, String characteristic, byte[] value, int status) {
            // Notified values are only logged here; no setting reacts to them.
            String strValue = new String(value);
            LogUtil.d("onCharacteristicChanged:"+strValue);

        }

        @Override
        public void onCharacteristicRead(BluetoothDevice device, String characteristic, byte[] value, int status) {
            LogUtil.d("onCharacteristicRead:"+value.toString());
            // A reply from any characteristic not listed here, including the reset one, is
            // ignored.
            if(mUartChar.getUuid().toString().equals(characteristic)){
                showUartDialog(value);
            }else if(mPincodeSwitchChar.getUuid().toString().equals(characteristic)) {
                // The switch reply is only stored, and nothing is shown until the pin code reply
                // arrives.
                mBtypePincodeSwitch = value;
            }else if(mPincodeChar.getUuid().toString().equals(characteristic)){
                // If no switch reply was stored first, valueSwitch[0] throws inside
                // showPincodeDialog's try block and no dialog appears.
                showPincodeDialog(mBtypePincodeSwitch,value);
                // Cleared so that the next pin code request starts with no leftover switch value.
                mBtypePincodeSwitch=null;
            }else if(mSsidChar.getUuid().toString().equals(characteristic)){
                showSsidDialog(value);
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothDevice device, String characteristic, byte[] value, int status) {
            // A failed write is only logged; even a failed reset leaves the screen open.
            if (status != BluetoothGatt.GATT_SUCCESS){
                LogUtil.e("writed error, value:"+(new String(value)) + "("+value.length+"), status:" + status+", UUID:"+characteristic);
            }else {
                // Only a successful write to the reset characteristic closes the dashboard.
                if(mResetToDefaultChar.getUuid().toString().equals(characteristic)){
                    getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            getActivity().finish();
                        }

                    });
                    LogUtil.d("onCharacteristicWrite:"+value.toString());
                }
            }
        }

        @Override
        public void onError(BluetoothDevice device) {
            LogUtil.d("error");

        }
    };

    public static SetupModeFragment getInstance() {
        return new SetupModeFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_setup_mode, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bottom navigation bar switches modes here.
        view.findViewById(R.id.button_data_mode).setVisibility(View.GONE);
        // These helpers call getView(), which is set once onCreateView has returned, so they run
        // from onViewCreated.
        setupButtonBundRate();
        setupButtonPinCode();
        setupButtonSsid();
        setupButtonResetToDefault();
        mDevice = ((DashboardActivity) getActivity()).getDevice();
        mBluetoothLe = App.getInstance().getBluetoothLe();
        mGatt = mBluetoothLe.getGatt(mDevice);
        mGatt.setCallback(mCallback);
        mGatt.getGatt().discoverServices();

    }

    private void setupButtonResetToDefault() {
        mButtonResetToDefault = getView().findViewById(R.id.button_reset_to_default);
        mButtonResetToDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.button_reset_to_default)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Writing the single byte 1 asks the device to reset. The
                                // dashboard closes once the write succeeds.
                                byte[] setDefaultByte = new byte[]{1};
                                mResetToDefaultChar.setValue(setDefaultByte);
                                mGatt.writeCharacteristic(mResetToDefaultChar);
                            }
                        })
                        .show();

            }
        });
    }

    private void setupButtonSsid() {
        mButtonSsid = getView().findViewById(R.id.button_ssid);
        mButtonSsid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply comes back through onCharacteristicRead, which passes it to
                // showSsidDialog.
                mGatt.readCharacteristic(mSsidChar);
            }

        });
    }
    /**
     * Called from the read callback and posts all of its work to the UI thread, because it
     * inflates views and shows a dialog.
     */
    private void showSsidDialog(final byte[] value){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // trim() also removes trailing NUL bytes and spaces, which would otherwise
                    // show in the edit field.
                    String ssid = new String(value,"UTF-8").trim();
                    LogUtil.i(ssid);
                    View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ssid_setup,null);
                    final EditText editSsid = dialogView.findViewById(R.id.edit_ssid);
                    editSsid.setText(ssid);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.button_ssid)
                            .setMessage(R.string.dialog_ssid_message)
                            .setView(dialogView)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Whatever the field holds is written back, including an empty
                                    // string.
                                    mSsidChar.setValue(editSsid.getText().toString());
                                    mGatt.writeCharacteristic(mSsidChar);

                                }
                            })
                            .show();
                }catch (Exception e){
                    // Covers the checked exception of the charset-named String constructor and any
                    // failure while building the dialog. Both are only logged.
                    LogUtil.e(e);
                }
            }
        });
    }

    private void setupButtonPinCode() {
        mButtonPinCode = getView().findViewById(R.id.button_pin_code);
        mButtonPinCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch read is issued first. onCharacteristicRead keeps its value until the
                // pin code read arrives, then passes both to the dialog.
                mGatt.readCharacteristic(mPincodeSwitchChar);
                mGatt.readCharacteristic(mPincodeChar);
            }
        });
    }

    /**
     * Expects the switch and pin code reads in that order. Their bytes are reordered in place, so
     * value is changed for the caller too.
     */
    private void showPincodeDialog(final byte[] valueSwitch, final byte[] value  ) {
        try {
            // The device stores the pin code little-endian
            reverseByteArray(value);
            // Only a first byte of exactly 1 turns the switch on; any other value shows it off.
            final byte byteSwitch = valueSwitch[0];
            // BigInteger reads the reversed bytes as a signed big-endian number. For example,
            // device bytes 40 E2 01 00 reverse to 00 01 E2 40, which gives 123456. A set top bit
            // makes the result negative, and intValue keeps only the low 32 bits.
            final int dataPin = new BigInteger(value).intValue();
            LogUtil.d("pincode:" + new BigInteger(value).intValue() +", " + Arrays.toString(value));

            // The pin code is decoded on the callback's thread; only the dialog work is posted to
            // the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pincode_setup, null);
                    final Switch switchPin = dialogView.findViewById(R.id.switch_pincode);
                    final EditText editPin = dialogView.findViewById(R.id.edit_pincode);
                    switchPin.setChecked(byteSwitch == 1);
                    editPin.setText(String.valueOf(dataPin));
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.button_pin_code)
                            .setView(dialogView)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int    defaultPassword;
                                    try {
                                        // Surrounding spaces are trimmed away, and a leading minus
                                        // sign is accepted, so negative pins parse.
                                        defaultPassword = Integer.valueOf(editPin.getText().toString().trim());
                                    } catch (NumberFormatException e) {
                                        // An empty or out-of-range pin writes nothing.
                                        LogUtil.e(e);
                                        return;
                                    }
                                    // ByteBuffer writes big-endian; reversing gives the device's
                                    // little-endian order.
                                    byte[] tempArray = ByteBuffer.allocate(4).putInt(defaultPassword).array();
                                    reverseByteArray(tempArray);

                                    mPincodeChar.setValue(tempArray);
                                    mGatt.writeCharacteristic(mPincodeChar);

                                    int  switchValue;
                                    // The switch is written as 1 or 0, matching the read side,
                                    // where only 1 counts as on.
                                    if(switchPin.isChecked()){
                                        switchValue = 1;
                                    }else {
                                        switchValue = 0;
                                    }
                                    mPincodeSwitchChar.setValue(new byte[]{(byte) switchValue});
                                    // Both values are written on every OK, pin code first and
                                    // switch second, even if only one of them changed.
                                    mGatt.writeCharacteristic(mPincodeSwitchChar);

                                }
                            })
                            .show();
               }
            });

        }catch (Exception e){
            LogUtil.e(e);
        }

    }

    /**
     * Reverses the array in place. A null array is left alone.
     */
    private void reverseByteArray(byte[] array) {
        if (array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        // Swaps from both ends toward the middle. With an odd length the middle byte stays put,
        // and for a length of 0 or 1 the loop never runs (j starts at -1 or 0).
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    private void setupButtonBundRate() {
        mButtonBundRate = getView().findViewById(R.id.button_bund_rate);
        mButtonBundRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply comes back through onCharacteristicRead, which passes it to
                // showUartDialog.
                mGatt.readCharacteristic(mUartChar);
            }

        });
    }

    private void showUartDialog(final byte[] value){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Positions 0 to 4 are both the rate index the device reports in value[0] and the
                // index written back; for example, a reported 2 marks 38400. A value[0] outside 0
                // to 4 throws here, and no dialog is shown.
                final String[] buadrate = {"9600","19200","38400","57600","115200"};
                // Mark the currently configured rate
                buadrate[value[0]]+=" *";
                final AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                ab.setTitle(R.string.bund_rate_title)
                        .setItems(buadrate, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int  selectIndex = 0;
                                // The " *" marker is stripped first, so the marked entry still
                                // maps back to its own index.
                                switch (buadrate[which].replace(" *", "")){
                                    case "9600":
                                        selectIndex = 0;
                                        break;
                                    case "19200":
                                        selectIndex = 1;
                                        break;
                                    case "38400":
                                        selectIndex = 2;
                                        break;
                                    case "57600":
                                        selectIndex = 3;
                                        break;
                                    case "115200":
                                        selectIndex = 4;
                                        break;

                                }
                                // Only the first byte carries the rate index. The other five bytes
                                // are sent as zero.
                                byte[] data = {(byte)selectIndex, 0, 0, 0, 0, 0};

                                mUartChar.setValue(data);
                                mGatt.writeCharacteristicNonBlock(mUartChar);

                            }
                        }).show()
                ;
            }
        });
    }
}
