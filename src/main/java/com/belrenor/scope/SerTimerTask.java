/*
 * On each run, sets request mode 6 before writing SER, so the reply is read as one LF-terminated
 * line.
 */
package com.belrenor.scope;

import java.util.TimerTask;

class SerTimerTask extends TimerTask {
	
	final WaveformHandler parent;

	SerTimerTask(WaveformHandler handler) {
		parent = handler;
	}
	
	@Override
	public void run() {
		parent.activity.connection.requestMode = 6;
		byte[] ser_request = "SER\r\n".getBytes();
		parent.activity.connection.write(ser_request);
	}
}
