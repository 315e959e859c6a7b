/*
 * Resets the activity's poll counter and sets request mode 1 before writing WHO, so the reply is
 * read as one LF-terminated line.
 */
package com.belrenor.scope;

import java.util.TimerTask;

class WhoTimerTask extends TimerTask {
	
	final WaveformHandler parent;

	WhoTimerTask(WaveformHandler handler) {
		parent = handler;
	}
	
	@Override
	public void run() {
		parent.activity.pollCounter = 0; 
		// set the last command issued variable
		parent.activity.connection.requestMode = 1;
		byte[] who_request = "WHO\r\n".getBytes();
		parent.activity.connection.write(who_request);
	}
}
