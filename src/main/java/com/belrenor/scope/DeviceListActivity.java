/*
 * Runs the device picker for the connect option. It lists bonded devices at once, while
 * newDevicesAdapter, empty at the start, backs the list for devices a scan turns up. Both lists
 * get their own DeviceItemClickListener built with this activity. The discovery receiver is
 * registered in onCreate and unregistered in onDestroy, and discovery is cancelled as the screen
 * closes.
 */
package com.belrenor.scope;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and those found by a scan; a tap returns the device's address.
 */
public class DeviceListActivity extends Activity {

	/**
	 * The key for the chosen address; BelreNorMainActivity reads it in onActivityResult.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	BluetoothAdapter bluetoothAdapter;
	ArrayAdapter<String> newDevicesAdapter;
	private DeviceDiscoveryReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features can only be requested before
		// content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);
		// The result is cancelled unless a device is chosen
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new ScanButtonListener(this));

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		ArrayAdapter<String> pairedDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
			// Each entry is the name, a line break, then the address.
			pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
		}
		newDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

		ListView pairedListView = findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesAdapter);
		pairedListView.setOnItemClickListener(new DeviceItemClickListener(this));
		ListView newDevicesListView = findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(newDevicesAdapter);
		newDevicesListView.setOnItemClickListener(new DeviceItemClickListener(this));

		receiver = new DeviceDiscoveryReceiver(this);
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery runs on the adapter whether or not this screen is open, so it is cancelled
		// before the receiver is removed.
		bluetoothAdapter.cancelDiscovery();
		unregisterReceiver(receiver);
	}

	void doDiscovery() {
		// The spinner and the title tell that a scan runs
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);
		// A scan already running is cancelled so that startDiscovery begins a fresh one.
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		bluetoothAdapter.startDiscovery();
	}
}
