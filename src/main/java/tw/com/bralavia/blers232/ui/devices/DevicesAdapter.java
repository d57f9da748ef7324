/*
 * Shows scan results as rows built with data binding and posts a DeviceClicked event on the
 * EventBus when a row's view model receives a click. The adapter keeps the view model's list
 * itself, so item count and row contents read the current list.
 */
package tw.com.bralavia.blers232.ui.devices;

import android.bluetooth.BluetoothDevice;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableArrayList;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.greenrobot.eventbus.EventBus;

import tw.com.bralavia.blers232.R;
import tw.com.bralavia.blers232.databinding.RowDevicesBinding;
import tw.com.bralavia.bluetoothlelibrary.BleDevice;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder>
{
	/**
	 * Not copied: this is the same list DevicesViewModel fills from scan results.
	 */
	private final ObservableArrayList<BleDevice> items;

	public DevicesAdapter(ObservableArrayList<BleDevice> items) {
		this.items = items;
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		RowDevicesBinding binding =
			DataBindingUtil
				.inflate(LayoutInflater.from(parent.getContext()), R.layout.row_devices, parent, false);
		return new ViewHolder(binding);
	}

	@Override
	public void onBindViewHolder(@NonNull DevicesAdapter.ViewHolder holder, int position) {
		holder.bind(items.get(position));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public static class ViewModel
	{
		public void onLayoutClicked(BluetoothDevice device) {
			EventBus.getDefault().post(new DeviceClicked(device));
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder {
		private final RowDevicesBinding binding;

		public ViewHolder(RowDevicesBinding binding) {
			super(binding.getRoot());
			this.binding = binding;
			// Each holder gets one click view model at creation; bind only changes the row's texts
			// and device.
			this.binding.setVm(new DevicesAdapter.ViewModel());
		}

		public void bind(BleDevice device) {
			// An rssi of 0 is treated as no reading; for example -60 is shown as "-60 db".
			String rssi = device.rssi == 0 ? "N/A" : device.rssi + " db";
			String name = device.device.getName();
			String address = device.device.getAddress();
			// A null or empty name is shown as "Unknown Device".
			String deviceName = name != null && name.length() > 0 ? name : "Unknown Device";
			binding.deviceName.setText(deviceName);
			binding.deviceAddress.setText(address);
			binding.deviceRssi.setText(rssi);
			binding.setDevice(device.device);
		}
	}
}
