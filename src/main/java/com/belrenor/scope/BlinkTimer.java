package com.belrenor.scope;

import android.os.CountDownTimer;

class BlinkTimer extends CountDownTimer
{
	final ScopeView scopeView;

	BlinkTimer(ScopeView scopeView, long millisInFuture, long countDownInterval)
	{
		super(millisInFuture, countDownInterval);
		this.scopeView = scopeView;
	}

	@Override
	public void onFinish()
    {
		// Restarts until frameCountdown reaches 0, one decrement per finish.
		if(ScopeView.frameCountdown > 0)
		{
			start();
			ScopeView.frameCountdown--;
		}

        // While stopped, each finish restarts the timer and toggles cursorActive, which makes it
        // blink. cancel() drops a restart queued above or by another start, so one timer runs.
        if(BelreNorMainActivity.stopRequested)
		{
			cancel();
			start();

			if(scopeView.cursorActive)
				scopeView.cursorActive = false;
			else
				scopeView.cursorActive = true;
		}
    }

	@Override
	public void onTick(long millisUntilFinished)
	{
		// lastReading rises once per tick interval.
		scopeView.lastReading++;
	}
}
