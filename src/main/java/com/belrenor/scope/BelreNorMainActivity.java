/*
 * Runs the scope's main screen: it builds the view, the link and the update thread, and turns menu
 * choices into run, stop, record and calibration states kept in static fields. The update thread
 * calls startAcquisition, which sends one "ACQ" request per frame over the link. WaveformHandler
 * passes each reply back to onFrame on the main thread, which fills the raw buffers and the
 * centred samples that ScopeView draws. The static flags are the state shared by the main thread,
 * the update thread, the drawing thread and the handler, and the ones written across threads are
 * volatile. A stop uses two flags: stopRequested blocks new requests, while finalFrame lets
 * exactly one more through.
 */
package com.belrenor.scope;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class BelreNorMainActivity extends Activity
{
	/**
	 * Request codes for startActivityForResult; onActivityResult matches the returned code against
	 * them.
	 */
	static final int REQUEST_CONNECT = 1;
	static final int REQUEST_SETTINGS = 3;

	/**
	 * Set by option 4; while it is set, startAcquisition sends nothing unless finalFrame is also
	 * set.
	 */
	public static volatile boolean stopRequested = false;
	/**
	 * True from just before a request is written until WaveformHandler has taken its reply;
	 * startAcquisition sends no second request while it is set, and ScopeView draws the wait
	 * marker.
	 */
	public static volatile boolean sendPending = false;
	public static boolean slowMode = false;
	public static boolean recordingFrames = false;
	public static boolean recording = false;
	public static boolean redrawNeeded = true;
	public static volatile boolean calibrating = false;
	/**
	 * Lets one request through after a stop; WaveformHandler clears it when that reply arrives, so
	 * a stop still shows one fresh frame.
	 */
	public static volatile boolean finalFrame = false;
	public static boolean persistSettings = false;
	public static boolean showGrid = true;
	public static boolean autoRefresh = false;
	public static volatile boolean micMode = false;
	public static boolean useExternalFiles = true;
	/**
	 * Log decimation for slow mode, set from ControlBtnActivity.SLOW_DECIMATION;
	 * logDecimationCounter is reset to 0 each time recording starts.
	 */
	public static int logDecimation = 1;
	public static int logDecimationCounter = 0;
	/**
	 * Volt range index of each channel, 0 to 6; it picks the label, the range sent in the request
	 * and the calibration offset taken off each sample.
	 */
	public static int ch1VoltIndex = 2;
	public static int ch2VoltIndex = 2;
	/**
	 * Which setting the control screen's seek bar changes: 1 and 2 for the channels, 3 for the
	 * time base.
	 */
	public static int activeChannel = 1;
	/**
	 * The next range calibration will measure; it runs from 0 up to calibrationSteps and is reset
	 * to 0 once the user's ranges are restored.
	 */
	public static int calibrationState = 0;
	public static int calibrationSteps = 7;
	public static OutputStream logStream = null;
	public static String logDirectory = "";
	/**
	 * Raw bytes of the last frame, 0 to 255 with 128 as the middle; onFrame fills at most 512
	 * entries.
	 */
	public static int[] bufferCh1 = new int[512];
	public static int[] bufferCh2 = new int[512];
	public static int[] spectrum = new int[256];
	// The zero offset of each volt range, measured by calibration
	static int[] ch1Offsets = new int[7];
	/**
	 * Both offset arrays are indexed by volt range, so they need calibrationSteps (7) entries;
	 * they start at zero, so samples are centred on a plain 128 until a calibration has run.
	 */
	static int[] ch2Offsets = new int[7];

	BluetoothConnection connection;
	int pollCounter = 0;
	ScopeView scopeView;
	TextView statusText;
	BlinkTimer blinkTimer;
	CycleTimer cycleTimer;
	private WaveformHandler handler;
	private UpdateThread updateThread;
	private MicSource micSource;
	private boolean micRunning = false;
	private final FftProcessor fft = new FftProcessor();
	/**
	 * The volt ranges in use when calibration began; calibration overwrites ch1VoltIndex and
	 * ch2VoltIndex with each range it measures, and these values are copied back when it ends.
	 */
	private int userCh1VoltIndex, userCh2VoltIndex;
	/**
	 * Position of the previous touch event, from which onOffsetTouch measures each drag step.
	 */
	private float touchX, touchY;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		statusText = findViewById(R.id.textStatus);
		scopeView = findViewById(R.id.scopeView);
		scopeView.setOnTouchListener(new MainTouchListener(this));
		blinkTimer = new BlinkTimer(scopeView, 500, 100);
		cycleTimer = new CycleTimer(scopeView, 50, 50);
		loadSettings();

		handler = new WaveformHandler(this);
		connection = new BluetoothConnection(handler);
		micSource = new MicSource();
		// applySettings reads autoRefresh, which loadSettings has just set, and uses micSource, so
		// it must come after both.
		applySettings();
		// The update thread starts last, once the link and every field it may reach exist.
		updateThread = new UpdateThread(this, connection);
		updateThread.setRunning(true);
		updateThread.start();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// frozen is cleared here and set again in onPause, so it is true only while the activity
		// is paused.
		scopeView.frozen = false;
		// Slow mode was left while its stream ran: the stream ends with its last packet.
		if (!slowMode && connection.requestMode == 7)
			connection.requestMode = 8;
	}

	@Override
	protected void onPause()
	{
		scopeView.frozen = true;
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Settings are saved first, while the fields still hold this session's values; then the
		// update thread, the microphone, the link and the three timers are stopped.
		saveSettings();
		updateThread.setRunning(false);
		if (micRunning)
			micSource.stopCapture();
		connection.stop();
		handler.timer.cancel();
		blinkTimer.cancel();
		cycleTimer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// A single menu entry; any selection opens the options dialog, and each of its six buttons
		// gets its own listener built with this activity and the dialog.
		menu.add(R.string.options);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every selection builds the same dialog anew, so item is never read.
		Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.options);
		dialog.setContentView(R.layout.dialog_options);
		dialog.findViewById(R.id.btnOption1).setOnClickListener(new Option1ClickListener(this, dialog));
		dialog.findViewById(R.id.btnOption2).setOnClickListener(new Option2ClickListener(this, dialog));
		dialog.findViewById(R.id.btnOption3).setOnClickListener(new Option3ClickListener(this, dialog));
		dialog.findViewById(R.id.btnOption4).setOnClickListener(new Option4ClickListener(this, dialog));
		dialog.findViewById(R.id.btnOption5).setOnClickListener(new Option5ClickListener(this, dialog));
		dialog.findViewById(R.id.btnOption6).setOnClickListener(new Option6ClickListener(this, dialog));
		dialog.show();
		return true;
	}

	// Options: 1 Connect, 2 Controls, 3 Settings, 4 Run/Stop, 5 Record, 6 Calibrate
	public void onMenuSelected(int option)
	{
		switch (option)
		{
		case 1:
			startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT);
			break;
		case 2:
			startActivity(new Intent(this, ControlBtnActivity.class));
			break;
		case 3:
			startActivityForResult(new Intent(this, UserSettings.class), REQUEST_SETTINGS);
			break;
		case 4:
			// Option 4 toggles: from a stop it resumes and hides the cursor marker, otherwise it
			// stops.
			if (stopRequested)
			{
				stopRequested = false;
				scopeView.cursorActive = false;
			}
			else
			{
				// One more frame is taken; a running slow mode stream ends with its last packet.
				if (slowMode && connection.requestMode == 7)
					connection.requestMode = 8;
				else
					finalFrame = true;
				stopRequested = true;
				// The blink timer is cancelled before it starts, so repeated stops leave only one
				// timer running.
				blinkTimer.cancel();
				blinkTimer.start();
			}
			break;
		case 5:
			record();
			break;
		case 6:
			// The user's ranges are saved before calibration overwrites them. calibrating is set
			// last: it is volatile, so a thread that reads it as true also sees the state and step
			// count written before it.
			userCh1VoltIndex = ch1VoltIndex;
			userCh2VoltIndex = ch2VoltIndex;
			calibrationState = 0;
			calibrationSteps = 7;
			calibrating = true;
			break;
		}
	}

	private void record()
	{
		// Recording toggles: a second call closes the log and clears both flags, and a failed
		// close is ignored.
		if (recordingFrames)
		{
			recordingFrames = false;
			recording = false;
			try
			{
				logStream.close();
			} catch (IOException e)
			{
			}
			return;
		}

		// The log goes to the app's external files folder unless the user chose logDirectory; its
		// name is "scope", the current time in milliseconds, then ".log".
		File folder = useExternalFiles ? getExternalFilesDir(null) : new File(logDirectory);
		try
		{
			logStream = new FileOutputStream(new File(folder, "scope" + System.currentTimeMillis() + ".log"));
			logDecimationCounter = 0;
			recordingFrames = true;
			recording = true;
		} catch (IOException e)
		{
			Toast.makeText(this, R.string.record_failed, Toast.LENGTH_SHORT).show();
		}
	}

	// Sends one capture request over a ready link; nothing is asked while the microphone runs. The
	// handler clears sendPending and finalFrame under the same lock, so that a stop takes one frame.
	public synchronized void startAcquisition()
	{
		// An update pass that began in calibration's last step may have set its volt index again.
		if (!calibrating && calibrationState == calibrationSteps)
		{
			calibrationState = 0;
			ch1VoltIndex = userCh1VoltIndex;
			ch2VoltIndex = userCh2VoltIndex;
		}
		// Nothing is sent without a connected thread, while the link awaits a reply, while a
		// request is pending, in mic mode, or after a stop unless the one final frame is still
		// owed.
		if (connection.connectedThread == null || !connection.ready || sendPending || micMode || stopRequested && !finalFrame)
			return;

		int timeBase = ScopeView.timeBaseIndex;
		// Calibration puts the same range on both channels, one range per step, with request mode
		// 4; slow mode uses the slow time base and mode 7 (12 when recording); otherwise the mode
		// is 3 (10 when recording).
		if (calibrating)
		{
			ch1VoltIndex = ch2VoltIndex = calibrationState;
			connection.requestMode = 4;
		}
		else if (slowMode)
		{
			timeBase = ScopeView.slowTimeBaseIndex;
			connection.requestMode = recordingFrames ? 12 : 7;
		}
		else
			connection.requestMode = recordingFrames ? 10 : 3;

		// sendPending is set before the write, so the handler can never clear it for this reply
		// before it has been set.
		sendPending = true;
		// With the defaults this gives "ACQ 3 2 2 10 0 0\r\n": mode, both volt indexes, time base,
		// trigger level and slope. Locale.US keeps the digits from being localized.
		String request = String.format(Locale.US, "ACQ %d %d %d %d %d %d\r\n", connection.requestMode,
			ch1VoltIndex, ch2VoltIndex, timeBase, ScopeView.triggerLevel, ScopeView.triggerSlope);
		connection.write(request.getBytes());
	}

	// A reply with a frame: count is the bytes stored with the two length bytes, or -1 for a
	// stream packet, whose length stands in its first two bytes.
	void onFrame(int count)
	{
		byte[] frame = connection.frame;
		if (count < 0)
			count = ((frame[0] & 0xff) << 8 | (frame[1] & 0xff)) + 2;
		// After the two length bytes, the samples come as byte pairs of channel 1 then channel 2.
		// A count of 1026 gives (1026 - 2) / 2 = 512 pairs, and no more than 512 are taken, the
		// size of the sample buffers.
		int pairs = Math.min(512, (count - 2) / 2);
		if (pairs <= 0)
			return;

		// In calibration the frame is not shown; instead each channel's mean becomes the zero
		// offset of the range being measured.
		if (connection.requestMode == 4)
		{
			int sum1 = 0, sum2 = 0;
			for (int i = 0; i < pairs; i++)
			{
				sum1 += frame[2 + 2 * i] & 0xff;
				sum2 += frame[3 + 2 * i] & 0xff;
			}
			// The mean raw value minus the 128 middle: a mean of 131.4 rounds to 131 and stores an
			// offset of 3.
			ch1Offsets[calibrationState] = Math.round(sum1 / (float) pairs) - 128;
			ch2Offsets[calibrationState] = Math.round(sum2 / (float) pairs) - 128;
			calibrationState++;
			// After the seventh range the user's ranges are restored; startAcquisition later
			// restores them again and resets calibrationState to 0.
			if (calibrationState >= calibrationSteps)
			{
				calibrating = false;
				ch1VoltIndex = userCh1VoltIndex;
				ch2VoltIndex = userCh2VoltIndex;
			}
			return;
		}

		for (int i = 0; i < pairs; i++)
		{
			bufferCh1[i] = frame[2 + 2 * i] & 0xff;
			bufferCh2[i] = frame[3 + 2 * i] & 0xff;
			// The displayed sample is centred on 0 with the current range's offset removed: raw
			// 192 with offset 0 gives 64, two divisions above the centre line.
			ScopeView.ch1Samples[i] = bufferCh1[i] - 128 - ch1Offsets[ch1VoltIndex];
			ScopeView.ch2Samples[i] = bufferCh2[i] - 128 - ch2Offsets[ch2VoltIndex];
		}
		// The peak indexes feed ScopeView.frequency, which turns a bin into hertz for the labels.
		ScopeView.fftIndexCh1 = fft.peakBin(1, 1);
		ScopeView.fftIndexCh2 = fft.peakBin(2, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled or empty result changes nothing, so the link and settings stay as they were.
		if (resultCode != RESULT_OK || data == null)
			return;

		if (requestCode == REQUEST_CONNECT)
		{
			String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
			// The address comes from the device list; connect first stops any existing link.
			connection.connect(connection.bluetoothAdapter.getRemoteDevice(address));
		}
		else if (requestCode == REQUEST_SETTINGS && data.hasExtra("SETTINGS"))
		{
			// Settings are applied and, if auto save is on, saved right away rather than only on
			// destroy.
			applySettings();
			saveSettings();
		}
	}

	// The microphone runs while mic mode is set; the other settings are read where they are used.
	private void applySettings()
	{
		// Any running capture is stopped first, so at most one capture runs and a failed restart
		// leaves none running.
		if (micRunning)
			micSource.stopCapture();
		micRunning = false;

		if (autoRefresh)
		{
			if (micSource.start())
			{
				micSource.startCapture();
				micRunning = true;
			}
			else
			{
				Toast.makeText(this, R.string.mic_failed, Toast.LENGTH_SHORT).show();
				// Both flags are cleared on failure; clearing micMode lets startAcquisition send
				// requests again.
				autoRefresh = false;
				micMode = false;
			}
		}
		// The labels are rebuilt on the next drawn frame.
		redrawNeeded = true;
	}

	private void loadSettings()
	{
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// Nothing is read unless auto save was on at the last save, and each other key falls back
		// to the field's current value.
		if (settings.getBoolean("autoSave", false))
		{
			persistSettings = true;
			showGrid = settings.getBoolean("grid", showGrid);
			// One stored key sets both autoRefresh and micMode.
			autoRefresh = micMode = settings.getBoolean("micMode", false);
			useExternalFiles = settings.getBoolean("defaultDir", useExternalFiles);
			logDirectory = settings.getString("logDir", logDirectory);
			MicSource.scale = settings.getFloat("yCorrection", MicSource.scale);
		}
	}

	// The settings are kept only while auto save is set.
	private void saveSettings()
	{
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		// autoSave is always written, so turning it off is remembered while the other keys keep
		// their last saved values.
		editor.putBoolean("autoSave", persistSettings);
		if (persistSettings)
		{
			editor.putBoolean("grid", showGrid);
			editor.putBoolean("micMode", autoRefresh);
			editor.putBoolean("defaultDir", useExternalFiles);
			editor.putString("logDir", logDirectory);
			editor.putFloat("yCorrection", MicSource.scale);
		}
		// apply writes in the background and reports no failure.
		editor.apply();
	}

	// The trigger level follows a touch on the scope.
	public void onScopeTouch(View v, MotionEvent event)
	{
		// The touch height maps to a sample level through ScopeView.levelAt: the centre line gives
		// 0 and the top gives +128.
		ScopeView.triggerLevel = scopeView.levelAt(event.getY());
	}

	// A drag moves the XY plot.
	public void onOffsetTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Each move adds the distance from the previous event. Every event, including the
			// first touch, updates the remembered position, so a drag is measured from where the
			// finger went down.
			scopeView.xyOffsetX += event.getX() - touchX;
			scopeView.xyOffsetY += event.getY() - touchY;
		}
		touchX = event.getX();
		touchY = event.getY();
	}
}
