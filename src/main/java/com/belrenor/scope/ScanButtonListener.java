/*
 * Starts device discovery through the list activity, then removes the clicked scan button from the
 * layout.
 */
package com.belrenor.scope;

import android.view.View;

// Click listener for the scan button
class ScanButtonListener implements View.OnClickListener {
	
	final DeviceListActivity activity;
	
	ScanButtonListener(DeviceListActivity activity_) {
		activity = activity_;
	}
	
    @Override
    public void onClick(View v) {
    	activity.doDiscovery();
    	v.setVisibility(View.GONE);
    }
}
