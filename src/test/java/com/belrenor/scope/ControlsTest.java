/*
 * Exercises the controls screen and the touch trigger against the app's static settings. The first
 * test opens the screen through menu option 2, picks a setting with its button, moves the shared
 * seek bar and releases it. It then reads both the label and the static index that the release
 * stored. The second test feeds the microphone a 1 kHz tone, touches the scope to set the trigger
 * level and checks where the captured trace begins.
 */
package com.belrenor.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

public class ControlsTest extends ScopeTestBase
{
	ControlBtnActivity controls;

	// Chooses a setting, moves the bar and lets go; returns the setting's label.
	String release(int button, int label, int progress)
	{
		controls.findViewById(button).performClick();
		SeekBar bar = controls.rangeSeekBar;
		bar.setProgress(progress);
		// setProgress alone does not end a drag, so the stop callback that Robolectric's shadow
		// holds is called directly, as a lifted finger would call it; the test expects the setting
		// to be committed only then.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		return ((TextView) controls.findViewById(label)).getText().toString();
	}

	@Test
	public void releasingTheBarSetsTheChosenSetting()
	{
		start();
		controls = open(2, ControlBtnActivity.class);
		assertEquals("CH1 0.5 V/div", release(R.id.btnCh1, R.id.textCh1, 3));
		assertEquals(3, BelreNorMainActivity.ch1VoltIndex);
		// CH2 at bar position 0 is expected to store range 6, labelled off, so the bar position
		// and the stored index are not equal for every setting.
		assertEquals("CH2 off/div", release(R.id.btnCh2, R.id.textCh2, 0));
		assertEquals(6, BelreNorMainActivity.ch2VoltIndex);
		assertEquals("Time 10 ms/div", release(R.id.btnTime, R.id.textTime, 14));
		assertEquals(14, ScopeView.timeBaseIndex);

		// Slow mode gives the time button six positions and a separate slowTimeBaseIndex, so the
		// fast time base stored earlier (14) must stay untouched.
		controls.findViewById(R.id.checkSlowMode).performClick();
		assertEquals(5, controls.rangeSeekBar.getMax());
		assertEquals("Time 10 s/div", release(R.id.btnTime, R.id.textTime, 3));
		assertEquals(3, ScopeView.slowTimeBaseIndex);
		assertEquals(10, BelreNorMainActivity.logDecimation);
		assertEquals(14, ScopeView.timeBaseIndex);
	}

	@Test
	public void aTouchSetsTheTriggerLevelWhereTheMicTraceStarts()
	{
		// The tone is installed before start() so that the source exists whenever the app opens
		// the microphone.
		ScopeLauncher.feedMicrophone(1000);
		start();
		ScopeView view = giveSurface();
		// A press three divisions down the screen is expected to give trigger level 32.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 3 * view.divHeight, 0));
		assertEquals(32, ScopeView.triggerLevel);

		applySettings(R.id.btnDemoMode);
		// With a 1000 Hz tone the ch1 frequency index settles at 5; SettingsTest sees 10 for 2000
		// Hz.
		waitFor(() -> ScopeView.fftIndexCh1 == 5);
		int first = ScopeView.ch1Samples[1];
		// The range 32 to 44 lets the trace begin at the level or a little past it on the rising
		// edge.
		assertTrue("trace starts at " + first, first >= 32 && first < 45);
	}
}
