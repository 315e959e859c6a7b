/*
 * Applies the range seek bar to the setting picked by the active channel once the user lets go,
 * and asks the control activity to react on every progress change.
 */
package com.belrenor.scope;

import android.widget.SeekBar;

class ScaleSeekBarListener implements SeekBar.OnSeekBarChangeListener {	

	final ControlBtnActivity controlActivity;
	
	ScaleSeekBarListener(ControlBtnActivity activity) {
		controlActivity = activity;
	}

	// empty override for unused method
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    	int progress = controlActivity.rangeSeekBar.getProgress();
		// Use the currently active channel
    	if (BelreNorMainActivity.activeChannel==1) {
			// The bar runs opposite to the volt index, so progress 2 gives index 4 and progress 6
			// gives index 0.
			BelreNorMainActivity.ch1VoltIndex = 6-progress;
			controlActivity.updateCh1Settings();
			BelreNorMainActivity.redrawNeeded = true;
		} else if (BelreNorMainActivity.activeChannel==2) {
			BelreNorMainActivity.ch2VoltIndex = 6-progress;
			controlActivity.updateCh2Settings();
			BelreNorMainActivity.redrawNeeded = true;
		} else if (BelreNorMainActivity.activeChannel==3) {
			// Channel 3 is the time base, and slow mode keeps its own index, so one bar position
			// sets only one of them.
			if(BelreNorMainActivity.slowMode) {
				ScopeView.slowTimeBaseIndex = progress;
			} else {
				ScopeView.timeBaseIndex = progress;
			}
			controlActivity.updateTimeSettings();
			BelreNorMainActivity.redrawNeeded = true;
		} else if (BelreNorMainActivity.activeChannel==4) {
		}
	}
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// let the control activity react to the new progress
		controlActivity.applySeekProgress();
    }
}
