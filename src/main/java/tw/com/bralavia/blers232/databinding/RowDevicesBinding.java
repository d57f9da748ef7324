/*
 * Binds one device row to a BluetoothDevice and a DevicesAdapter.ViewModel, so that tapping the
 * row passes the device to the view model's onLayoutClicked. Setting either variable marks a dirty
 * bit and requests a rebind. executeBindings acts only on a full invalidate, when it attaches the
 * click listener to the root table. The text views are public fields and get no bound values here.
 * No observable fields are registered.
 */
package tw.com.bralavia.blers232.databinding;

import android.bluetooth.BluetoothDevice;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import tw.com.bralavia.blers232.BR;
import tw.com.bralavia.blers232.R;
import tw.com.bralavia.blers232.ui.devices.DevicesAdapter;

public class RowDevicesBinding extends ViewDataBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    private final TableLayout mboundView0;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private BluetoothDevice mDevice;
    @Nullable
    private DevicesAdapter.ViewModel mVm;
    /**
     * Bit 0x1 marks a new device, 0x2 a new vm and 0x4 a full invalidate.
     */
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    public final TextView deviceAddress;
    @NonNull
    public final TextView deviceName;
    @NonNull
    public final TextView deviceRssi;
    @NonNull
    public final TextView labelForAddress;
    @NonNull
    public final TextView labelForName;
    @NonNull
    public final TextView labelForRSSI;
    @NonNull
    public final TableRow tableRow1;
    @NonNull
    public final TableRow tableRow2;

    static {
        sIncludes = null;
        // Views found by id go to these array slots; the root, which has no entry here, takes slot
        // 0.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tableRow1, 1);
        sViewsWithIds.put(R.id.labelForName, 2);
        sViewsWithIds.put(R.id.deviceName, 3);
        sViewsWithIds.put(R.id.labelForRSSI, 4);
        sViewsWithIds.put(R.id.tableRow2, 5);
        sViewsWithIds.put(R.id.labelForAddress, 6);
        sViewsWithIds.put(R.id.deviceAddress, 7);
        sViewsWithIds.put(R.id.deviceRssi, 8);
    }

    public RowDevicesBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Zero observable fields, consistent with onFieldChange ignoring every change.
        super(bindingComponent, root, 0);
        // 9 slots: the root plus the eight id-mapped views.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.deviceAddress = (TextView) bindings[7];
        this.deviceName = (TextView) bindings[3];
        this.deviceRssi = (TextView) bindings[8];
        this.labelForAddress = (TextView) bindings[6];
        this.labelForName = (TextView) bindings[2];
        this.labelForRSSI = (TextView) bindings[4];
        this.mboundView0 = (TableLayout) bindings[0];
        // Only the root's tag is cleared; the other views are found through sViewsWithIds.
        this.mboundView0.setTag(null);
        this.tableRow1 = (TableRow) bindings[1];
        this.tableRow2 = (TableRow) bindings[5];
        setRootTag(root);
        // listeners
        mCallback2 = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the only bit executeBindings checks, so this is what attaches the click
                // listener.
                mDirtyFlags = 0x4L;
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
        // Accepts BR.device and BR.vm; any other id returns false.
        if (BR.device == variableId) {
            setDevice((BluetoothDevice) variable);
        }
        else if (BR.vm == variableId) {
            setVm((DevicesAdapter.ViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setDevice(@Nullable BluetoothDevice Device) {
        this.mDevice = Device;
        synchronized(this) {
            // 0x1 changes no view here; the new device is only read when the row is clicked.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.device);
        super.requestRebind();
    }
    @Nullable
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setVm(@Nullable DevicesAdapter.ViewModel Vm) {
        this.mVm = Vm;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.vm);
        super.requestRebind();
    }
    @Nullable
    public DevicesAdapter.ViewModel getVm() {
        return mVm;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so no field change ever causes a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BluetoothDevice device = mDevice;
        tw.com.bralavia.blers232.ui.devices.DevicesAdapter.ViewModel vm = mVm;
        // After setDevice or setVm alone the flags are 0x1 or 0x2, 0x1 & 0x4 is zero, and nothing
        // is updated.
        if ((dirtyFlags & 0x4L) != 0) {

            this.mboundView0.setOnClickListener(mCallback2);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // vm != null
        boolean vmJavaLangObjectNull = false;
        // vm
        tw.com.bralavia.blers232.ui.devices.DevicesAdapter.ViewModel vm = mVm;
        // device
        BluetoothDevice device = mDevice;



        // Both vm and device are read at click time, so the latest setDevice wins; a null vm skips
        // the call, while a null device is still passed.
        vmJavaLangObjectNull = (vm) != (null);
        if (vmJavaLangObjectNull) {



            vm.onLayoutClicked(device);
        }
    }
    @NonNull
    public static RowDevicesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static RowDevicesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // With a parent, DataBindingUtil inflates row_devices and binds it through the mapper.
        return (RowDevicesBinding)DataBindingUtil.<RowDevicesBinding>inflate(inflater, tw.com.bralavia.blers232.R.layout.row_devices, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static RowDevicesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static RowDevicesBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Without a parent, the row is inflated unattached and then checked by bind.
        return bind(inflater.inflate(tw.com.bralavia.blers232.R.layout.row_devices, null, false), bindingComponent);
    }
    @NonNull
    public static RowDevicesBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static RowDevicesBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A view without the row_devices layout tag is rejected before the constructor casts its
        // children.
        if (!"layout/row_devices_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new RowDevicesBinding(bindingComponent, view);
    }
}
