/*
 * Supplies the steps the tests share: building the main activity, giving its scope a surface,
 * opening a screen from the menu and returning that screen's result, connecting to
 * ScopeDeviceStandIn, applying settings, waiting, and tearing down. The app keeps its settings in
 * static fields that a new activity does not reset, so every test begins by restoring them.
 * Background threads of the app and the device report back through the main looper. waitFor
 * therefore keeps idling that looper until its condition holds.
 */
package com.belrenor.scope;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.function.BooleanSupplier;

// Starts the app as the phone does and ends it after each test; the statics start from their
// defaults.
@RunWith(RobolectricTestRunner.class)
public abstract class ScopeTestBase
{
	/**
	 * controller stays null in tests that never call start(), which stop() relies on.
	 */
	ActivityController<BelreNorMainActivity> controller;
	BelreNorMainActivity activity;
	ScopeDeviceStandIn device;

	@Before
	public void resetSettings()
	{
		// Restores every static the tests touch to the value assumed at app start, so no earlier
		// test can leak state into the next.
		BelreNorMainActivity.stopRequested = BelreNorMainActivity.sendPending = false;
		BelreNorMainActivity.slowMode = BelreNorMainActivity.calibrating = BelreNorMainActivity.finalFrame = false;
		BelreNorMainActivity.recordingFrames = BelreNorMainActivity.recording = false;
		BelreNorMainActivity.persistSettings = BelreNorMainActivity.autoRefresh = BelreNorMainActivity.micMode = false;
		BelreNorMainActivity.showGrid = BelreNorMainActivity.useExternalFiles = true;
		BelreNorMainActivity.ch1VoltIndex = BelreNorMainActivity.ch2VoltIndex = 2;
		// Seven zeroed offsets per channel, one for each volt range.
		BelreNorMainActivity.ch1Offsets = new int[7];
		BelreNorMainActivity.ch2Offsets = new int[7];
		ScopeView.xyMode = ScopeView.deviceIdentified = false;
		ScopeView.timeBaseIndex = 10;
		ScopeView.slowTimeBaseIndex = ScopeView.triggerLevel = 0;
		MicSource.scale = 1.0f;
	}

	BelreNorMainActivity start()
	{
		// setup() takes the activity through create, start, resume and visible, as a launch would.
		controller = Robolectric.buildActivity(BelreNorMainActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	// The phone gives the scope view its surface; the draw thread then sizes the grid.
	ScopeView giveSurface()
	{
		ScopeView view = activity.scopeView;
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(view.getHolder());
		// The grid size is set by the draw thread, so its appearance shows that the surface has
		// been taken up.
		waitFor(() -> view.divHeight > 0);
		return view;
	}

	// Picks an option and builds the screen it starts.
	<T extends Activity> T open(int option, Class<T> type)
	{
		activity.onMenuSelected(option);
		// peek leaves the started intent in the queue, so close() can still take it with
		// getNextStartedActivity; this is why open must come before close.
		return Robolectric.buildActivity(type, shadowOf(activity).peekNextStartedActivity()).setup().get();
	}

	// The screen's result comes back to the main screen.
	void close(Activity screen)
	{
		Intent request = shadowOf(activity).getNextStartedActivity();
		// Hands the screen's result code and intent to the main activity as onActivityResult would
		// receive them.
		shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	// Connect, the stand-in's row: the app links to the device and identifies it.
	void connect()
	{
		device = new ScopeDeviceStandIn();
		// The device thread must be running before the link opens so that it answers the
		// identification requests.
		device.start();
		DeviceListActivity list = open(1, DeviceListActivity.class);
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		// The paired list holds only the ScopeDeviceStandIn device, so row 0 is always it.
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		close(list);
		waitFor(() -> ScopeView.deviceIdentified);
	}

	// Settings, as the user sets them, then Apply.
	void applySettings(int... boxes)
	{
		UserSettings settings = open(3, UserSettings.class);
		for (int box : boxes)
			settings.findViewById(box).performClick();
		((EditText) settings.findViewById(R.id.editYcorrection)).setText("");
		settings.findViewById(R.id.btnApplySettings2).performClick();
		close(settings);
	}

	void waitFor(BooleanSupplier condition)
	{
		// A test that waits more than 20 seconds fails with "timed out" instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling the main looper runs messages posted by background threads, and yielding lets
			// those threads go on producing more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	@After
	public void stop() throws InterruptedException
	{
		if (controller != null)
			controller.pause().stop().destroy();
		// hangUp joins the device thread, so no thread from this test keeps writing to a socket.
		if (device != null)
			device.hangUp();
		// Without clearing it, a tone fed in this test would remain the microphone's source in
		// later ones.
		ShadowAudioRecord.clearSource();
	}
}
