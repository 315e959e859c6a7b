package com.belrenor.scope;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;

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
	ActivityController<BelreNorMainActivity> controller;
	BelreNorMainActivity activity;
	ScopeDeviceStandIn device;

	@Before
	public void resetSettings()
	{
		BelreNorMainActivity.stopRequested = BelreNorMainActivity.sendPending = false;
		BelreNorMainActivity.slowMode = BelreNorMainActivity.calibrating = BelreNorMainActivity.finalFrame = false;
		BelreNorMainActivity.recordingFrames = BelreNorMainActivity.recording = false;
		BelreNorMainActivity.persistSettings = BelreNorMainActivity.autoRefresh = BelreNorMainActivity.micMode = false;
		BelreNorMainActivity.showGrid = BelreNorMainActivity.useExternalFiles = true;
		BelreNorMainActivity.ch1VoltIndex = BelreNorMainActivity.ch2VoltIndex = 2;
		BelreNorMainActivity.ch1Offsets = new int[7];
		BelreNorMainActivity.ch2Offsets = new int[7];
		ScopeView.xyMode = ScopeView.invertMode = false;
		ScopeView.timeBaseIndex = 10;
		ScopeView.slowTimeBaseIndex = ScopeView.triggerLevel = 0;
		MicSource.scale = 1.0f;
	}

	BelreNorMainActivity start()
	{
		controller = Robolectric.buildActivity(BelreNorMainActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	// The phone gives the scope view its surface.
	void giveSurface()
	{
		for (SurfaceHolder.Callback callback : shadowOf(activity.scopeView).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(activity.scopeView.getHolder());
	}

	// Pairs the device stand-in and links the app to it, as the device list returns its row.
	void connect()
	{
		device = new ScopeDeviceStandIn();
		device.start();
		activity.connection.connect(device.device);
		waitFor(() -> ScopeView.invertMode);
	}

	void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	@After
	public void stop() throws InterruptedException
	{
		if (controller != null)
			controller.pause().stop().destroy();
		if (device != null)
			device.hangUp();
		ShadowAudioRecord.clearSource();
	}
}
