package com.belrenor.scope;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * This thread runs while attempting to make an outgoing connection
 * with a device. It runs straight through; the connection either
 * succeeds or fails.
 */

class BluetoothConnectThread extends Thread {
	final BluetoothConnection owner;
	private final BluetoothSocket socket;
	private final BluetoothDevice device;

	public BluetoothConnectThread(BluetoothConnection owner_, BluetoothDevice device_) {
		owner = owner_;
		device = device_;
		BluetoothSocket tmp = null;
		// Get a BluetoothSocket for connection with the given BluetoothDevice
		try {
			tmp = device.createRfcommSocketToServiceRecord(BluetoothConnection.sppUuid);
		} catch (IOException e) {}
		socket = tmp;
	}

	public void cancel() {
		try {
			socket.close();
		} catch (IOException e) {}
	}

	@Override
	public void run() {
		setName("ConnectThread");
		// Discovery is cancelled first because an ongoing scan slows down connecting.
		owner.bluetoothAdapter.cancelDiscovery();
		// Make a connection to the BluetoothSocket
		try {
			// connect() blocks until it succeeds or fails. On failure the owner is told, the
			// socket is closed and the connection is reset.
			socket.connect();
		} catch (IOException e) {
			owner.connectionFailed();
			// Close the socket
			try {
				socket.close();
			} catch (IOException e2) {}
			// Reset the connection
			owner.resetConnection();
			return;
		}
		// Reset the ConnectThread because we're done
		synchronized (owner) {
			owner.connectThread = null;
		}
		// Start the connected thread
		owner.connected(socket, device);
	}
}
