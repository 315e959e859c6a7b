/*
 * Handles the link's side on the main thread. A reply either feeds the identification chain or
 * goes to onFrame, and every reply then clears sendPending under the activity's lock, the same
 * lock startAcquisition holds. On connect a WhoTimerTask is scheduled after 500 ms, and each
 * identification reply schedules the next task 200 ms later on the daemon Timer. A request-sent
 * message restarts the cycle and blink timers and resets the frame countdown.
 */
package com.belrenor.scope;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.util.Timer;

/**
 * Takes the link's messages on the main thread: 2 a reply is in, 3 a request went out, 4 connected
 * (the device name), 5 a message for the user, 6 a progress or idle tick.
 */
class WaveformHandler extends Handler {

	final BelreNorMainActivity activity;
	/**
	 * A daemon timer, so its thread never keeps the process alive; the activity cancels it in
	 * onDestroy.
	 */
	final Timer timer = new Timer(true);

	WaveformHandler(BelreNorMainActivity activity_) {
		super(Looper.getMainLooper());
		activity = activity_;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
			int mode = activity.connection.requestMode;
			if (mode == 1 || mode == 6 || mode == 5) {
				// Identification: WHO, then SER, then BTA; after BTA the device is ready
				byte[] frame = activity.connection.frame;
				// The identification text ends at the first zero byte in the frame.
				int end = 0;
				while (frame[end] != 0) {
					end++;
				}
				activity.statusText.append("\n" + new String(frame, 0, end).trim());
				if (mode == 1) {
					timer.schedule(new SerTimerTask(this), 200);
				} else if (mode == 6) {
					timer.schedule(new BtaTimerTask(this), 200);
				} else {
					ScopeView.deviceIdentified = true;
				}
			} else {
				activity.onFrame(msg.arg1);
			}
			activity.scopeView.lastReading = 0;
			// Holding the activity's lock makes clearing finalFrame and sendPending one step
			// against startAcquisition, so a stop cannot let a second frame through.
			synchronized (activity) {
				if (BelreNorMainActivity.stopRequested) {
					BelreNorMainActivity.finalFrame = false;
				}
				BelreNorMainActivity.sendPending = false;
			}
			break;
		case 3:
			// A reply that is already in has cleared the wait
			if (!activity.connection.ready) {
				BelreNorMainActivity.sendPending = true;
			}
			// Each timer is cancelled before its start, so that one of each runs
			activity.cycleTimer.cancel();
			activity.cycleTimer.start();
			// The frame countdown starts again at 10 with each request.
			ScopeView.frameCountdown = 10;
			activity.blinkTimer.cancel();
			activity.blinkTimer.start();
			break;
		case 4:
			activity.statusText.setText((String) msg.obj);
			timer.schedule(new WhoTimerTask(this), 500);
			break;
		case 5:
			ScopeView.deviceIdentified = false;
			Toast.makeText(activity, msg.arg1, Toast.LENGTH_SHORT).show();
			break;
		case 6:
			// Counts ticks and asks for the labels to be redrawn.
			activity.pollCounter++;
			BelreNorMainActivity.redrawNeeded = true;
			break;
		}
	}
}
