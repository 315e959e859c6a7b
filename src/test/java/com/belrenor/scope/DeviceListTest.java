/*
 * Exercises the device picker on its own, without the main screen. Discovery results are delivered
 * as ACTION_FOUND broadcasts and the scan is ended with ACTION_DISCOVERY_FINISHED. The test then
 * checks the new-devices list and the result the picker returns when a row is tapped.
 */
package com.belrenor.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest
{
	/**
	 * JUnit makes a new test instance for each test, so every test gets a freshly built picker
	 * with an empty list.
	 */
	DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();

	void found(BluetoothDevice device)
	{
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	void scanEnds()
	{
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Broadcasts sent by found() are only queued; idling the main looper delivers them, and
		// the finished broadcast, before any assertion runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scanAddsUnbondedDevicesAndATapReturnsTheAddress()
	{
		list.findViewById(R.id.button_scan).performClick();
		assertEquals(list.getString(R.string.scanning), list.getTitle().toString());
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
		shadowOf(other).setName("Other");
		found(other);
		// The ScopeDeviceStandIn device is bonded, so the picker is expected to leave it out of
		// the new-devices list; the count below stays at 1.
		found(new ScopeDeviceStandIn().device);
		scanEnds();
		assertEquals(list.getString(R.string.select_device), list.getTitle().toString());
		assertEquals(1, list.newDevicesAdapter.getCount());
		// Each row holds the name and address separated by a newline, and the address is what a
		// tap returns.
		assertEquals("Other\nAA:BB:CC:DD:EE:FF", list.newDevicesAdapter.getItem(0));

		ListView rows = (ListView) list.findViewById(R.id.new_devices);
		// performItemClick needs a row view, so one is built from the adapter at position 0.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("AA:BB:CC:DD:EE:FF", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void anEmptyScanShowsNoneFoundWhoseRowReturnsNothing()
	{
		// doDiscovery is called directly and nothing is found, so the only row should be the
		// none-found placeholder.
		list.doDiscovery();
		scanEnds();
		assertEquals(list.getString(R.string.none_found), list.newDevicesAdapter.getItem(0));
		ListView rows = (ListView) list.findViewById(R.id.new_devices);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		// The placeholder row carries no address, so tapping it must not finish the picker or set
		// a result.
		assertFalse(list.isFinishing());
	}
}
