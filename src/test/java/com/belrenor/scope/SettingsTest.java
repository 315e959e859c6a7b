/*
 * Checks two settings cases. Settings applied with persistSettings on are expected to come back
 * after the activity is destroyed and the statics are reset. In microphone mode, a fed 2 kHz tone
 * should reach the ch1 samples with the expected frequency index and peak.
 */
package com.belrenor.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest extends ScopeTestBase
{
	@Test
	public void appliedSettingsComeBackAfterARestart()
	{
		MicSource.scale = 2.0f;
		start();
		// Each click toggles a box from its reset value, so showGrid and useExternalFiles turn off
		// while saving and the demo/mic option turn on.
		applySettings(R.id.btnAutoSave, R.id.btnDrawVector, R.id.btnDemoMode, R.id.btnDefaultDir);
		assertTrue(BelreNorMainActivity.persistSettings && BelreNorMainActivity.autoRefresh);
		assertFalse(BelreNorMainActivity.showGrid || BelreNorMainActivity.useExternalFiles);
		assertEquals(2.0f, MicSource.scale, 0);

		controller.pause().stop().destroy();
		// Clearing the statics means that any values seen after the restart can only have come
		// from the stored settings.
		resetSettings();
		start();
		assertTrue(BelreNorMainActivity.persistSettings && BelreNorMainActivity.micMode);
		assertFalse(BelreNorMainActivity.showGrid || BelreNorMainActivity.useExternalFiles);
		assertEquals(2.0f, MicSource.scale, 0);
	}

	@Test
	public void micModeDrawsTheFedToneAtItsFrequency()
	{
		ScopeLauncher.feedMicrophone(2000);
		start();
		applySettings(R.id.btnDemoMode);
		waitFor(() -> ScopeView.fftIndexCh1 == 10 && ScopeView.fftIndexCh2 == 10);
		int peak = 0;
		for (int sample : ScopeView.ch1Samples)
			peak = Math.max(peak, sample);
		// A half-scale tone is expected to peak just under 100 sample units, so the bounds allow
		// small rounding.
		assertTrue("peak " + peak, peak > 90 && peak <= 100);
	}
}
