/*
 * While sendPending is set, each finish restarts the countdown and advances
 * ScopeView.waitMarkerPos by one, wrapping from 48 back to 0, so the marker cycles through 49
 * positions.
 */
package com.belrenor.scope;

import android.os.CountDownTimer;

class CycleTimer extends CountDownTimer
{
	final ScopeView scopeView;

	CycleTimer(ScopeView scopeView, long millisInFuture, long countDownInterval)
	{
		super(millisInFuture, countDownInterval);
		this.scopeView = scopeView;
	}

	@Override
	public void onFinish()
	{
		if(BelreNorMainActivity.sendPending)
		{
			start();

			if(ScopeView.waitMarkerPos < 48)
				ScopeView.waitMarkerPos++;
			else
				ScopeView.waitMarkerPos = 0;
		}
	}

	@Override
	public void onTick(long millisUntilFinished)
	{
	}
}
