/*
 * Checks the Bluetooth link through the main activity against ScopeDeviceStandIn. It covers the
 * status text after the device is identified, a refused connect, and a link that goes silent after
 * it was made.
 */
package com.belrenor.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

public class LinkTest extends ScopeTestBase
{
	@Test
	public void connectShowsTheDeviceAndItsRepliesInOrder()
	{
		start();
		connect();
		// The status lists the device name and then the replies to WHO, SER and BTA, one per line
		// in that order.
		assertEquals(ScopeDeviceStandIn.NAME + "\nSCOPE STAND-IN 2CH\nSN 001122334455\nBAT 3.95 V", activity.statusText.getText().toString());
	}

	@Test
	public void failedAndLostLinksReachTheUserAndConnectWorksAgain() throws Exception
	{
		start();
		ScopeDeviceStandIn refusing = new ScopeDeviceStandIn();
		BluetoothSocket socket = refusing.device.createRfcommSocketToServiceRecord(BluetoothConnection.sppUuid);
		// The connect is held so the exception can be set after the app has begun connecting;
		// closing the socket releases it, and the attempt fails with that exception.
		shadowOf(socket).blockConnect();
		activity.connection.connect(refusing.device);
		shadowOf(socket).setConnectException(new IOException("refused"));
		socket.close();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.connect_failed), ShadowToast.getTextOfLatestToast());

		ShadowBluetoothDevice.reset();
		connect();
		// hangUp stops the device's thread without closing the socket, so the app must notice the
		// loss itself, clear deviceIdentified and drop its connected thread.
		device.hangUp();
		waitFor(() -> !ScopeView.deviceIdentified);
		assertEquals(activity.getString(R.string.connection_lost), ShadowToast.getTextOfLatestToast());
		assertNull(activity.connection.connectedThread);
	}
}
