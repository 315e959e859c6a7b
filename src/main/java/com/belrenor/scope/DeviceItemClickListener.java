package com.belrenor.scope;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

// The on-click listener for all devices in the ListViews
class DeviceItemClickListener implements AdapterView.OnItemClickListener {
	
	final DeviceListActivity activity;
	
	DeviceItemClickListener(DeviceListActivity activity_) {
		activity = activity_;
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		// Cancel discovery because it's costly and we're about to connect
		activity.bluetoothAdapter.cancelDiscovery();

		// Get the device MAC address, which is the last 17 chars in the View
		String info = ((TextView) v).getText().toString();
		// Rows are built as name, newline, address. A MAC address like 00:11:22:33:44:55 is 17
		// characters, so the address is the tail of the text. A row without one, such as the
		// none found placeholder, returns nothing.
		String address = info.substring(Math.max(0, info.length() - 17));
		if (!BluetoothAdapter.checkBluetoothAddress(address)) return;

		// Create the result Intent and include the MAC address
		Intent intent = new Intent();
		intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);

		// Set result and finish this Activity
		activity.setResult(Activity.RESULT_OK, intent);
		// The caller receives RESULT_OK with the chosen address.
		activity.finish();
	}
	
}
