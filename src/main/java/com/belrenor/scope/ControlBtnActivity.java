/*
 * Runs the control screen, where one seek bar is shared by channel 1's volt range, channel 2's
 * volt range and the time base. selectChannel gives the bar the range and position of whichever
 * setting is chosen. The choice is kept in BelreNorMainActivity.activeChannel, and
 * applySeekProgress reads it to label the thumb's value. The check boxes write ScopeView.xyMode
 * and BelreNorMainActivity.slowMode directly. Labels come from the same string arrays ScopeView
 * uses, indexed by the shared static indexes.
 */
package com.belrenor.scope;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Chooses what the seek bar sets (channel 1's or channel 2's volts/div, or the time base), and
 * switches XY mode and slow mode.
 */
public class ControlBtnActivity extends Activity implements View.OnClickListener {

	// The log decimation of each slow time base, whose labels give seconds per division
	static final int[] SLOW_DECIMATION = {1, 2, 5, 10, 20, 50};

	SeekBar rangeSeekBar;
	private TextView ch1Text, ch2Text, timeText;
	private CheckBox xyModeCheckBox, slowModeCheckBox;
	private String[] voltLabels, timeLabels, slowTimeLabels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control_btn);
		voltLabels = getResources().getStringArray(R.array.volt_labels);
		timeLabels = getResources().getStringArray(R.array.time_labels);
		slowTimeLabels = getResources().getStringArray(R.array.slow_time_labels);

		findViewById(R.id.btnCh1).setOnClickListener(this);
		findViewById(R.id.btnCh2).setOnClickListener(this);
		findViewById(R.id.btnTime).setOnClickListener(this);
		ch1Text = findViewById(R.id.textCh1);
		ch2Text = findViewById(R.id.textCh2);
		timeText = findViewById(R.id.textTime);
		xyModeCheckBox = findViewById(R.id.checkXyMode);
		xyModeCheckBox.setChecked(ScopeView.xyMode);
		xyModeCheckBox.setOnClickListener(this);
		slowModeCheckBox = findViewById(R.id.checkSlowMode);
		slowModeCheckBox.setChecked(BelreNorMainActivity.slowMode);
		slowModeCheckBox.setOnClickListener(this);

		rangeSeekBar = findViewById(R.id.rangeSeekBar);
		rangeSeekBar.setOnSeekBarChangeListener(new ScaleSeekBarListener(this));
		// All three labels are filled before selectChannel, which sets only the bar.
		updateCh1Settings();
		updateCh2Settings();
		updateTimeSettings();
		selectChannel(BelreNorMainActivity.activeChannel);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCh1:
			selectChannel(1);
			break;
		case R.id.btnCh2:
			selectChannel(2);
			break;
		case R.id.btnTime:
			selectChannel(3);
			break;
		case R.id.checkXyMode:
			ScopeView.xyMode = xyModeCheckBox.isChecked();
			break;
		case R.id.checkSlowMode:
			// Switching slow mode changes which time base is in use, so the time label is rebuilt
			// and the bar is reset to the matching range; in slow mode this also sets
			// logDecimation.
			BelreNorMainActivity.slowMode = slowModeCheckBox.isChecked();
			BelreNorMainActivity.redrawNeeded = true;
			updateTimeSettings();
			selectChannel(BelreNorMainActivity.activeChannel);
			break;
		}
	}

	// The bar takes the chosen setting's range, its thumb at the current value
	private void selectChannel(int channel) {
		BelreNorMainActivity.activeChannel = channel;
		if (channel == 3) {
			if (BelreNorMainActivity.slowMode) {
				// The time base bar runs from 0 to the last label's index, with the thumb at the
				// current index.
				rangeSeekBar.setMax(slowTimeLabels.length - 1);
				rangeSeekBar.setProgress(ScopeView.slowTimeBaseIndex);
			} else {
				rangeSeekBar.setMax(timeLabels.length - 1);
				rangeSeekBar.setProgress(ScopeView.timeBaseIndex);
			}
		} else {
			// The volt bar runs reversed, with progress equal to 6 minus the index: index 2 sits
			// at progress 4, and index 0 at progress 6, the right end.
			rangeSeekBar.setMax(6);
			rangeSeekBar.setProgress(6 - (channel == 1 ? BelreNorMainActivity.ch1VoltIndex : BelreNorMainActivity.ch2VoltIndex));
		}
	}

	private String label(int name, String value) {
		// Joins the name, a space, the value and "/div".
		return getString(name) + " " + value + "/div";
	}

	void updateCh1Settings() {
		ch1Text.setText(label(R.string.channel1, voltLabels[BelreNorMainActivity.ch1VoltIndex]));
	}

	void updateCh2Settings() {
		ch2Text.setText(label(R.string.channel2, voltLabels[BelreNorMainActivity.ch2VoltIndex]));
	}

	void updateTimeSettings() {
		if (BelreNorMainActivity.slowMode) {
			// Each slow time base sets its own decimation: index 1 gives 2.
			BelreNorMainActivity.logDecimation = SLOW_DECIMATION[ScopeView.slowTimeBaseIndex];
			timeText.setText(label(R.string.time_base, slowTimeLabels[ScopeView.slowTimeBaseIndex]));
		} else {
			timeText.setText(label(R.string.time_base, timeLabels[ScopeView.timeBaseIndex]));
		}
	}

	// Shows the value under the thumb while it moves; release applies it
	void applySeekProgress() {
		int progress = rangeSeekBar.getProgress();
		if (BelreNorMainActivity.activeChannel == 1) {
			// Progress 4 shows voltLabels[2]; the shared index is not changed here.
			ch1Text.setText(label(R.string.channel1, voltLabels[6 - progress]));
		} else if (BelreNorMainActivity.activeChannel == 2) {
			ch2Text.setText(label(R.string.channel2, voltLabels[6 - progress]));
		} else if (BelreNorMainActivity.activeChannel == 3) {
			String[] labels = BelreNorMainActivity.slowMode ? slowTimeLabels : timeLabels;
			timeText.setText(label(R.string.time_base, labels[progress]));
		}
	}
}
