/*
 * List adapter of the device search screen: one row a device, its name (its address where it has
 * none) above its address.
 */
package com.tallerel.sfm.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallerel.sfm.R;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps the caller's list itself rather than a copy, so rows change only when that list changes
 * and the owner calls notifyDataSetChanged.
 */
public class BAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;

	private final ArrayList<BluetoothDevice> devices;

	public BAdapter(Context context, ArrayList<BluetoothDevice> devices) {
		this.mInflater = LayoutInflater.from(context);
		this.devices = devices;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not stay with a device when the list is reordered
		// or shrinks.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; both text views are set again below, so no old
		// device's text is left showing.
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.item_device, parent, false);
		}
		BluetoothDevice device = devices.get(position);
		String name = device.getName();
		((TextView) convertView.findViewById(R.id.deviceName)).setText(StringUtils
				.isEmpty(name) ? device.getAddress() : name);
		((TextView) convertView.findViewById(R.id.deviceAddress)).setText(device
				.getAddress());
		return convertView;
	}
}
