/*
 * Passes menu choice 3 to the main activity when clicked, then dismisses the dialog, so the choice
 * runs before it closes.
 */
package com.belrenor.scope;

import android.app.Dialog;
import android.view.View;

class Option3ClickListener implements View.OnClickListener {

	final BelreNorMainActivity activity;
	final Dialog dialog;
	
	Option3ClickListener(BelreNorMainActivity activity_, Dialog dialog_) {
		activity = activity_;
		dialog = dialog_;
	}
	
    @Override
    public void onClick(View v) {
    	activity.onMenuSelected(3);
    	dialog.dismiss();
    }
}
