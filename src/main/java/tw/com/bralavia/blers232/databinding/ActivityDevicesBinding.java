/*
 * Binds the devices screen to a DevicesViewModel. Its scanning flag sets the scan button text, its
 * devices list refreshes the RecyclerView, and a button click calls toggleScan. Setters and
 * observable change callbacks only set bits in mDirtyFlags and request a rebind. executeBindings
 * later takes and clears those bits and updates just the views they affect. The devices list is
 * observed under local id 0 and the scanning field under id 1.
 */
package tw.com.bralavia.blers232.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import tw.com.bralavia.blers232.BR;
import tw.com.bralavia.blers232.R;
import tw.com.bralavia.blers232.ui.devices.DevicesViewModel;
import tw.com.bralavia.bluetoothlelibrary.BleDevice;

public class ActivityDevicesBinding extends ViewDataBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    private final ConstraintLayout mboundView0;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private DevicesViewModel mVm;
    /**
     * Bit 0x1 marks vm.devices changed, 0x2 vm.scanning changed, 0x4 a new vm and 0x8 a full
     * invalidate; -1 keeps every bit set until the constructor's invalidateAll.
     */
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    public final Button buttonScan;
    @NonNull
    public final RecyclerView recyclerDevices;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public ActivityDevicesBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 2 matches the local ids 0 and 1 used by updateRegistration and onFieldChange.
        super(bindingComponent, root, 2);
        // Collects the 3 bound views into an array by slot: root at 0, button at 1, list at 2.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.buttonScan = (Button) bindings[1];
        // Tags are cleared once the views are mapped; the root is then tagged by setRootTag.
        this.buttonScan.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.recyclerDevices = (RecyclerView) bindings[2];
        this.recyclerDevices.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new OnClickListener(this, 1);
        // Sets only 0x8, which every mask in executeBindings includes, so the first pass also
        // attaches the click listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.vm is accepted; any other id returns false and leaves the binding unchanged.
        if (BR.vm == variableId) {
            setVm((DevicesViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setVm(@Nullable DevicesViewModel Vm) {
        this.mVm = Vm;
        synchronized(this) {
            // With 0x4, the next executeBindings re-reads both vm.devices and vm.scanning but does
            // not reattach the click listener.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.vm);
        super.requestRebind();
    }
    @Nullable
    public DevicesViewModel getVm() {
        return mVm;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local id 0 is vm.devices and id 1 is vm.scanning, as registered in executeBindings; any
        // other id reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeVmDevices((android.databinding.ObservableArrayList<BleDevice>) object, fieldId);
            case 1 :
                return onChangeVmScanning((android.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVmDevices(android.databinding.ObservableArrayList<BleDevice> VmDevices, int fieldId) {
        // Only a whole-object change (BR._all) marks the list dirty; other field ids are ignored.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmScanning(android.databinding.ObservableField<java.lang.Boolean> VmScanning, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the flags under the lock means a change arriving during the update
        // sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String vmScanningButtonScanAndroidStringStringButtonScaningButtonScanButtonScanStop = null;
        tw.com.bralavia.blers232.ui.devices.DevicesViewModel vm = mVm;
        android.databinding.ObservableArrayList<BleDevice> vmDevices = null;
        java.lang.Boolean vmScanningGet = null;
        android.databinding.ObservableField<java.lang.Boolean> vmScanning = null;
        boolean vmScanningGetBoolean = false;

        if ((dirtyFlags & 0xfL) != 0) {


            // 0xd covers devices, a new vm or an invalidate; after setVm the flags are 0x4, and
            // 0x4 & 0xd is nonzero, so the list is re-read.
            if ((dirtyFlags & 0xdL) != 0) {

                    if (vm != null) {
                        // read vm.devices
                        vmDevices = vm.devices;
                    }
                    // Registering under id 0 routes later list changes to onFieldChange case 0.
                    updateRegistration(0, vmDevices);
            }
            if ((dirtyFlags & 0xeL) != 0) {

                    if (vm != null) {
                        // read vm.scanning
                        vmScanning = vm.scanning;
                    }
                    updateRegistration(1, vmScanning);


                    if (vmScanning != null) {
                        // read vm.scanning.get()
                        vmScanningGet = vmScanning.get();
                    }


                    // A null vm, a null field or a null value all unbox to false.
                    vmScanningGetBoolean = ViewDataBinding.safeUnbox(vmScanningGet);
                if((dirtyFlags & 0xeL) != 0) {
                    if(vmScanningGetBoolean) {
                            dirtyFlags |= 0x20L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                    }
                }


                    // button text depends on vm.scanning.get()
                    vmScanningButtonScanAndroidStringStringButtonScaningButtonScanButtonScanStop = ((vmScanningGetBoolean) ? (buttonScan.getResources().getString(R.string.devices_button_scaning)) : (buttonScan.getResources().getString(R.string.devices_button_scan_stop)));
            }
        }
        if ((dirtyFlags & 0xeL) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.buttonScan, vmScanningButtonScanAndroidStringStringButtonScaningButtonScanButtonScanStop);
        }
        // The listener is attached only on a full invalidate, since mCallback1 never changes.
        if ((dirtyFlags & 0x8L) != 0) {

            this.buttonScan.setOnClickListener(mCallback1);
        }
        // Runs for the same bits that re-read vm.devices, passing null when vm is null.
        if ((dirtyFlags & 0xdL) != 0) {

            tw.com.bralavia.blers232.BindAdapters.notifyDataChanged(this.recyclerDevices, vmDevices);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // vm != null
        boolean vmJavaLangObjectNull = false;
        // vm
        tw.com.bralavia.blers232.ui.devices.DevicesViewModel vm = mVm;



        // The vm is read at click time, so a click before setVm or after setVm(null) does nothing.
        vmJavaLangObjectNull = (vm) != (null);
        if (vmJavaLangObjectNull) {



            vm.toggleScan();
        }
    }
    @NonNull
    public static ActivityDevicesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityDevicesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // With a parent, DataBindingUtil inflates the layout and binds it through the mapper's
        // layout lookup.
        return (ActivityDevicesBinding)DataBindingUtil.<ActivityDevicesBinding>inflate(inflater, tw.com.bralavia.blers232.R.layout.activity_devices, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityDevicesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityDevicesBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Without a parent, the layout is inflated unattached and then checked by bind.
        return bind(inflater.inflate(tw.com.bralavia.blers232.R.layout.activity_devices, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityDevicesBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityDevicesBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A view without the activity_devices layout tag is rejected before the constructor casts
        // its children.
        if (!"layout/activity_devices_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityDevicesBinding(bindingComponent, view);
    }
}
