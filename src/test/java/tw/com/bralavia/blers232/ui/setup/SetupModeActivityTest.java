/*
 * Checks each setup dialog against values stored in the simulated bridge. The baud-rate list marks
 * the rate that the UART characteristic holds and writes the chosen index. The PIN dialog shows
 * and writes back the switch and the PIN. The SSID dialog shows the stored name without its
 * trailing zero bytes and writes the new one. Reset writes 1 and closes the screen. Bridge values
 * are set before connect(), so the screen already finds them once it is connected.
 */
package tw.com.bralavia.blers232.ui.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import bridge.Bridge;
import tw.com.bralavia.blers232.BridgeFixture;
import tw.com.bralavia.blers232.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SetupModeActivityTest extends BridgeFixture {
    @Test
    public void baudRateListMarksTheCurrentRateAndWritesTheChosenIndex() throws Exception {
        // A first UART byte of 3 makes the fourth of the five rates the current one, marked with "
        // *".
        bridge.setValue(Bridge.UART, new byte[]{3, 0, 0, 0, 0, 0});
        SetupModeActivity setup = connect();
        assertTrue(setup.findViewById(R.id.button_bund_rate).isEnabled());
        setup.findViewById(R.id.button_bund_rate).performClick();
        idle();
        ListView rates = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(5, rates.getAdapter().getCount());
        assertEquals("57600 *", rates.getAdapter().getItem(3));
        assertEquals("115200", rates.getAdapter().getItem(4));
        rates.performItemClick(null, 1, 1);
        // Choosing position 1 changes only the first byte of the six-byte value. The test polls
        // because the write completes later.
        waitFor(() -> bridge.value(Bridge.UART)[0] == 1);
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 0}, bridge.value(Bridge.UART));
    }

    @Test
    public void pinCodeDialogShowsSwitchAndPinAndWritesThemBack() {
        bridge.setValue(Bridge.PINCODE_SWITCH, new byte[]{1});
        SetupModeActivity setup = connect();
        setup.findViewById(R.id.button_pin_code).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Switch pinSwitch = dialog.findViewById(R.id.switch_pincode);
        EditText pin = dialog.findViewById(R.id.edit_pincode);
        assertTrue(pinSwitch.isChecked());
        assertEquals("1234", pin.getText().toString());
        pinSwitch.setChecked(false);
        pin.setText("305419896");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // 305419896 is 0x12345678, stored least significant byte first in the four-byte PIN.
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, bridge.value(Bridge.PINCODE));
        assertArrayEquals(new byte[]{0}, bridge.value(Bridge.PINCODE_SWITCH));

        // A cleared pin writes nothing.
        setup.findViewById(R.id.button_pin_code).performClick();
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) dialog.findViewById(R.id.switch_pincode)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.edit_pincode)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Both values keep the previous dialog's result, so with an empty PIN the switch change is
        // not written either.
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, bridge.value(Bridge.PINCODE));
        assertArrayEquals(new byte[]{0}, bridge.value(Bridge.PINCODE_SWITCH));
    }

    @Test
    public void ssidDialogShowsItTrimmedAndWritesTheNewOne() {
        SetupModeActivity setup = connect();
        setup.findViewById(R.id.button_ssid).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText ssid = dialog.findViewById(R.id.edit_ssid);
        // The stored SSID ends in two zero bytes, and the dialog shows it without them.
        assertEquals("BRIDGE", ssid.getText().toString());
        ssid.setText("Office");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The new name is written as its bytes alone, with no zero padding, so the stored value
        // reads back as exactly "Office".
        assertEquals("Office", new String(bridge.value(Bridge.SSID)));
    }

    @Test
    public void resetToDefaultWritesOneAndClosesTheScreen() {
        SetupModeActivity setup = connect();
        setup.findViewById(R.id.button_reset_to_default).performClick();
        // The confirmation dialog is already showing after the click, with no idle needed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new byte[]{1}, bridge.value(Bridge.RESET_TO_DEFAULT));
        // Only after the positive button is pressed is 1 written to RESET_TO_DEFAULT, and then the
        // screen finishes.
        assertTrue(setup.isFinishing());
    }
}
