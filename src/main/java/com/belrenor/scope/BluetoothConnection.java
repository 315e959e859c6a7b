/*
 * Holds the Bluetooth link's threads and shared buffers. connect replaces any current link with a
 * connect thread, connected starts the connected thread and sends the device name to the handler
 * as message 4, and a failed or lost link goes out as message 5 with a string resource. write
 * sends only through the current connected thread. BelreNorMainActivity and WaveformHandler read
 * frame and requestMode to interpret each reply.
 */
package com.belrenor.scope;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.util.UUID;

/**
 * The link to the scope device over the Serial Port Profile: it starts the connect thread and the
 * connected thread, and tells the handler what becomes of the link.
 */
class BluetoothConnection {
	/**
	 * The standard Serial Port Profile service UUID.
	 */
	static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	final Handler handler;
	BluetoothConnectThread connectThread;
	BluetoothConnectedThread connectedThread;
	// true while no reply is awaited
	volatile boolean ready = true;
	boolean started = false;
	volatile int requestMode = 0;
	/**
	 * Reply buffers of 1056 bytes, enough for the 2 length bytes plus 1024 sample bytes.
	 */
	byte[] frame = new byte[1056];
	byte[] scratch = new byte[1056];
	int idleCounter = 0;

	BluetoothConnection(Handler handler_) {
		handler = handler_;
	}

	synchronized void connect(BluetoothDevice device) {
		stop();
		connectThread = new BluetoothConnectThread(this, device);
		connectThread.start();
	}

	synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		connectedThread = new BluetoothConnectedThread(this, socket);
		// ready is set before the thread starts, so the first request can go out at once.
		ready = true;
		connectedThread.start();
		handler.obtainMessage(4, device.getName()).sendToTarget();
	}

	void connectionFailed() {
		handler.obtainMessage(5, R.string.connect_failed, 0).sendToTarget();
	}

	// Only the thread of the current link reports it lost; one that stop() ended says nothing.
	synchronized void connectionLost() {
		if (Thread.currentThread() == connectedThread) {
			handler.obtainMessage(5, R.string.connection_lost, 0).sendToTarget();
			resetConnection();
		}
	}

	synchronized void resetConnection() {
		connectThread = null;
		connectedThread = null;
	}

	void write(byte[] buffer) {
		BluetoothConnectedThread thread;
		synchronized (this) {
			// The thread is read under the lock but written to outside it, so a slow write never
			// holds up connect or stop.
			thread = connectedThread;
		}
		if (thread != null) {
			thread.write(buffer);
		}
	}

	// Closes the sockets; the connected thread leaves its idle loop to meet the closed link.
	synchronized void stop() {
		if (connectThread != null) {
			connectThread.cancel();
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			// ready is cleared only when a connected link is closed, and it holds back requests
			// until a new link sets it again.
			ready = false;
		}
		resetConnection();
	}
}
