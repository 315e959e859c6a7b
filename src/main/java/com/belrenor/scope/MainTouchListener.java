/*
 * Forwards every touch to the main activity, to the offset handler in XY mode and to the scope
 * handler otherwise, and always consumes it.
 */
package com.belrenor.scope;

import android.view.MotionEvent;
import android.view.View;

class MainTouchListener implements View.OnTouchListener {

	final BelreNorMainActivity mainActivity;
	
	MainTouchListener(BelreNorMainActivity activity) {
		mainActivity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (ScopeView.xyMode) {
			mainActivity.onOffsetTouch(v, event);
		} else {
			mainActivity.onScopeTouch(v, event);
		}
		return true;
	}
}
