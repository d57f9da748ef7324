/*
 * Maps the two layouts, activity_devices and row_devices, to their binding classes, and maps
 * binding variable ids to names. getDataBinder picks the class by layout id and checks the root
 * view's tag before building it. getLayoutId turns a tag back into a layout id.
 * convertBrIdToString reads a name table whose order mirrors the BR constants.
 */
package android.databinding;

import android.view.View;

import tw.com.bralavia.blers232.databinding.ActivityDevicesBinding;
import tw.com.bralavia.blers232.databinding.RowDevicesBinding;

class DataBinderMapperImpl extends DataBinderMapper {
    public DataBinderMapperImpl() {}

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // A known layout id whose root has no tag or the wrong tag throws rather than binding, so
        // a layout and its binding class must agree on the tag; an unknown id falls through to
        // null.
        switch(layoutId) {
                case tw.com.bralavia.blers232.R.layout.activity_devices: {
                    final Object tag = view.getTag();
                    if (tag == null) {
                        throw new RuntimeException("view must have a tag");
                    }
                    if ("layout/activity_devices_0".equals(tag)) {
                        return new ActivityDevicesBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_devices is invalid. Received: " + tag);
                }
                case tw.com.bralavia.blers232.R.layout.row_devices: {
                    final Object tag = view.getTag();
                    if (tag == null) {
                        throw new RuntimeException("view must have a tag");
                    }
                    if ("layout/row_devices_0".equals(tag)) {
                        return new RowDevicesBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for row_devices is invalid. Received: " + tag);
                }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // Always returns null for an array of root views.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // The hash only narrows the choice; equals still confirms the exact tag, so another string
        // with the same hash yields 0, as do null and unknown tags.
        final int code = tag.hashCode();
        switch(code) {
            case 984600324: {
                if(tag.equals("layout/row_devices_0")) {
                    return tw.com.bralavia.blers232.R.layout.row_devices;
                }
                break;
            }
            case 1397415715: {
                if(tag.equals("layout/activity_devices_0")) {
                    return tw.com.bralavia.blers232.R.layout.activity_devices;
                }
                break;
            }
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // Id 2 returns "vm", matching BR.vm; negative ids or ids of 3 or more give null.
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        return InnerBrLookup.sKeys[id];
    }

    private static class InnerBrLookup {
        static String[] sKeys = new String[] {
            "_all",
            "device",
            "vm"};
    }
}
