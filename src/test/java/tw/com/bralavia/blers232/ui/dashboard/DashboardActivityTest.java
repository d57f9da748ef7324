/*
 * Drives the dashboard against the simulated bridge. It opens the dashboard with the extras of an
 * already connected setup screen. It checks that the baud-rate dialog writes the chosen index to
 * the UART characteristic. It then switches the bottom bar to data mode and checks that sent text
 * reaches the bridge's serial output.
 */
package tw.com.bralavia.blers232.ui.dashboard;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import bridge.Bridge;
import tw.com.bralavia.blers232.BridgeFixture;
import tw.com.bralavia.blers232.R;
import tw.com.bralavia.blers232.ui.setup.SetupModeActivity;

import static org.junit.Assert.assertEquals;

public class DashboardActivityTest extends BridgeFixture {
    @Test
    public void bottomBarSwitchesBetweenSetupAndDataWork() throws Exception {
        SetupModeActivity connected = connect();
        Intent intent = new Intent(connected, DashboardActivity.class).putExtras(connected.getIntent());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        idle();
        // The dashboard hides the data-mode button that the setup screen offers.
        assertEquals(View.GONE, dashboard.findViewById(R.id.button_data_mode).getVisibility());
        dashboard.findViewById(R.id.button_bund_rate).performClick();
        idle();
        ListView rates = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The bridge's default UART value starts with byte 0, so the first rate is the one marked
        // current with a trailing " *".
        assertEquals("9600 *", rates.getAdapter().getItem(0));
        rates.performItemClick(null, 4, 4);
        // The write completes later, so the test polls until the bridge's first stored UART byte
        // equals the clicked position 4.
        waitFor(() -> bridge.value(Bridge.UART)[0] == 4);

        ((BottomNavigationView) dashboard.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_data_mode);
        idle();
        ((EditText) dashboard.findViewById(R.id.edit_input)).setText("hello bridge");
        dashboard.findViewById(R.id.button_send).performClick();
        // No idle is needed here. The 12 characters fit in one chunk of at most twenty, so the
        // bridge records exactly one write.
        assertEquals(Collections.singletonList("hello bridge"), bridge.serialOut);
    }
}
