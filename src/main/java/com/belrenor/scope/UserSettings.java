package com.belrenor.scope;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class UserSettings extends Activity
	implements View.OnClickListener {
	
	// bound views
	
	private CheckBox defaultDirCheckBox, autoSaveCheckBox, drawVectorCheckBox, demoModeCheckBox;
	private EditText workingPathEdit, yCorrectionEdit;
	private TextView yCorrectionLabel;
	private Button applySettingsButton;

	// Click handler for the Apply Settings button and the check boxes
	
	@Override
	public void onClick (View v) {
		switch (v.getId()) {
		// Apply copies the controls into the main activity's static settings. Mic mode and the
		// default directory flag are already set by their check boxes.
		case R.id.btnApplySettings2:
			// Update the main activity's settings variables
			BelreNorMainActivity.persistSettings = autoSaveCheckBox.isChecked();
			BelreNorMainActivity.showGrid = drawVectorCheckBox.isChecked();
			BelreNorMainActivity.autoRefresh = demoModeCheckBox.isChecked();
			BelreNorMainActivity.logDirectory = workingPathEdit.getText().toString();
			// The Y correction is read only in mic mode. Text that is not a number, including an
			// empty field, leaves the scale as it was.
			if (BelreNorMainActivity.micMode) {
				try {
					MicSource.scale = Float.parseFloat(yCorrectionEdit.getText().toString());
				} catch (NumberFormatException e) {}
			}
			// Send a result back to the main activity to tell it that
			// the user pressed the apply button
			Intent intent = new Intent(); 
			intent.putExtra("SETTINGS", "settings");
			setResult(RESULT_OK, intent);
			// Close the activity
			finish();
			break;
		// Auto save and draw vector change nothing until Apply is pressed.
		case R.id.btnAutoSave:
			break;
		case R.id.btnDrawVector:
			break;
		case R.id.btnDemoMode:
			// Mic mode changes at once, and the Y correction field is shown only while it is on.
			if (demoModeCheckBox.isChecked()) {
				BelreNorMainActivity.micMode = true;
				yCorrectionEdit.setVisibility(View.VISIBLE);
				yCorrectionLabel.setVisibility(View.VISIBLE);
			} else {
				BelreNorMainActivity.micMode = false;
				yCorrectionEdit.setVisibility(View.INVISIBLE);
				yCorrectionLabel.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.btnDefaultDir:
			if (defaultDirCheckBox.isChecked()) {
				// Appending "" turns the File into its path, or into "null" when no external files
				// directory is available.
				String workingDir = getExternalFilesDir(null) + "";
				BelreNorMainActivity.useExternalFiles = true;
				// The path field is locked while the default directory is used. Unchecking keeps
				// the last text.
				workingPathEdit.setEnabled(false);
				workingPathEdit.setText(workingDir);
			} else {
				BelreNorMainActivity.useExternalFiles = false;
				workingPathEdit.setEnabled(true);
			}
			break;
		}
	}
	
	// Override the superclass' onCreate function
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set the layout content from activity_user_settings.xml
		
		setContentView(R.layout.activity_user_settings);
		
		// Bind member variables to views we use and register listeners
		
		applySettingsButton = findViewById(R.id.btnApplySettings2);
		applySettingsButton.setOnClickListener(this);
		
		autoSaveCheckBox = findViewById(R.id.btnAutoSave);
		autoSaveCheckBox.setOnClickListener(this);
		autoSaveCheckBox.setChecked(BelreNorMainActivity.persistSettings);
		
		drawVectorCheckBox = findViewById(R.id.btnDrawVector);
		drawVectorCheckBox.setOnClickListener(this);
		drawVectorCheckBox.setChecked(BelreNorMainActivity.showGrid);
		
		demoModeCheckBox = findViewById(R.id.btnDemoMode);
		demoModeCheckBox.setOnClickListener(this);
		demoModeCheckBox.setChecked(BelreNorMainActivity.micMode);
		
		defaultDirCheckBox = findViewById(R.id.btnDefaultDir);
		defaultDirCheckBox.setOnClickListener(this);
		defaultDirCheckBox.setChecked(BelreNorMainActivity.useExternalFiles);
		
		workingPathEdit = findViewById(R.id.editWorkingPath);
		workingPathEdit.setText(BelreNorMainActivity.logDirectory);
		
		yCorrectionEdit = findViewById(R.id.editYcorrection);
		yCorrectionEdit.setText(Float.toString(MicSource.scale));
		
		yCorrectionLabel = findViewById(R.id.textYcorrection);
		
		// These follow the same visibility and enabled rules as the click handlers, so the screen
		// opens matching the stored settings.
		if (demoModeCheckBox.isChecked()) {
			yCorrectionEdit.setVisibility(View.VISIBLE);
			yCorrectionLabel.setVisibility(View.VISIBLE);
		} else {
			yCorrectionEdit.setVisibility(View.INVISIBLE);
			yCorrectionLabel.setVisibility(View.INVISIBLE);
		}
		
		if (defaultDirCheckBox.isChecked()) {
			workingPathEdit.setEnabled(false);
		} else {
			workingPathEdit.setEnabled(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_user_settings, menu);
		return true;
	}
}
