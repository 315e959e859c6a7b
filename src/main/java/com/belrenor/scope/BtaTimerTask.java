/*
 * On each run, sets request mode 5 before writing BTA, so the reply is read as one LF-terminated
 * line.
 */
package com.belrenor.scope;

import java.util.TimerTask;

class BtaTimerTask extends TimerTask {
	
	final WaveformHandler parent;

	BtaTimerTask(WaveformHandler handler) {
		parent = handler;
	}
	
	@Override
	public void run() {
		parent.activity.connection.requestMode = 5;
		byte[] bta_request = "BTA\r\n".getBytes();
		parent.activity.connection.write(bta_request);
	}
}
