/*
 * Checks DataBinderMapper against the app's generated binding tables under Robolectric. A view
 * must carry the layout tag that matches the requested layout id, and a layout without a binding
 * gives null. Tag lookups and BR-id lookups give 0 or null for unknown input. The last check
 * inflates a real row layout and binds it.
 */
package android.databinding;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.bralavia.blers232.R;
import tw.com.bralavia.blers232.databinding.RowDevicesBinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DataBinderMapperTest {
    private final DataBinderMapper mapper = new DataBinderMapper();

    @Test
    public void layoutTagsAreCheckedBeforeBinding() {
        View view = new View(RuntimeEnvironment.getApplication());
        try {
            mapper.getDataBinder(null, view, R.layout.row_devices);
            fail("untagged view bound");
        } catch (RuntimeException expected) {
            // An untagged view must fail with something other than IllegalArgumentException, which
            // keeps it apart from the wrong-tag case below.
            assertFalse(expected instanceof IllegalArgumentException);
        }
        view.setTag("layout/activity_devices_0");
        try {
            mapper.getDataBinder(null, view, R.layout.row_devices);
            fail("activity_devices tag bound as row_devices");
        } catch (IllegalArgumentException expected) {
        }
        // For activity_setup_mode the test requires null even though the view carries a tag.
        assertNull(mapper.getDataBinder(null, view, R.layout.activity_setup_mode));
    }

    @Test
    public void tagsAndBrIdsMapBothWays() {
        assertEquals(R.layout.row_devices, mapper.getLayoutId("layout/row_devices_0"));
        assertEquals(R.layout.activity_devices, mapper.getLayoutId("layout/activity_devices_0"));
        // Only the exact "_0" tag maps; "_1" and null both give 0.
        assertEquals(0, mapper.getLayoutId("layout/row_devices_1"));
        assertEquals(0, mapper.getLayoutId(null));
        // BR id 2 names "vm", while 3 and -1 fall outside the table and give null.
        assertEquals("vm", DataBindingUtil.convertBrIdToString(2));
        assertNull(DataBindingUtil.convertBrIdToString(3));
        assertNull(DataBindingUtil.convertBrIdToString(-1));
        View row = android.view.LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.row_devices, null);
        assertTrue(DataBindingUtil.bind(row) instanceof RowDevicesBinding);
    }
}
