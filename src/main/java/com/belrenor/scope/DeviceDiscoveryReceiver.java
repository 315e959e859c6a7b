package com.belrenor.scope;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// The BroadcastReceiver that listens for discovered devices and
// changes the title when discovery is finished

class DeviceDiscoveryReceiver extends BroadcastReceiver {
	
	final DeviceListActivity activity;
	
	DeviceDiscoveryReceiver(DeviceListActivity activity_) {
		activity = activity_;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Add devices that are not bonded yet to the list
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            	// Bonded devices are skipped. The row format "name\naddress" is what the item
            	// click listener cuts the address from, and a null name shows as "null".
            	activity.newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        // When discovery is finished, change the Activity title
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        	// When discovery ends, the spinner stops and the title is restored.
        	activity.setProgressBarIndeterminateVisibility(false);
        	activity.setTitle(R.string.select_device);
            // When nothing was found, a placeholder text row is added so the list is never empty.
            if (activity.newDevicesAdapter.getCount() == 0) {
                String noDevices = activity.getResources().getText(R.string.none_found).toString();
                activity.newDevicesAdapter.add(noDevices);
            }
        }
    }
}
