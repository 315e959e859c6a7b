/*
 * Passes menu choice 6 to the main activity when clicked, then dismisses the dialog, so the choice
 * runs before it closes.
 */
package com.belrenor.scope;

import android.app.Dialog;
import android.view.View;

class Option6ClickListener implements View.OnClickListener {

	final BelreNorMainActivity activity;
	final Dialog dialog;
	
	Option6ClickListener(BelreNorMainActivity activity_, Dialog dialog_) {
		activity = activity_;
		dialog = dialog_;
	}
	
    @Override
    public void onClick(View v) {
    	activity.onMenuSelected(6);
    	dialog.dismiss();
    }
}
