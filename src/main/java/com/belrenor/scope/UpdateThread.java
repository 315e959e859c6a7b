/*
 * Polls the activity's shared flags in a loop without sleeping and calls startAcquisition when
 * they allow. While calibrating, it first sets both volt indexes to calibrationState, until
 * calibrationSteps is reached. Otherwise it acquires once the device is identified. While stopped,
 * it acquires only when finalFrame is set.
 */
package com.belrenor.scope;

public class UpdateThread extends Thread
{
	private volatile boolean running = false;
	private BelreNorMainActivity activity;
	private BluetoothConnection connection = null;

	public UpdateThread(BelreNorMainActivity activity, BluetoothConnection connection)
	{
		this.activity = activity;
		this.connection = connection;
		running = false;
	}

	public void setRunning(boolean run)
	{
		running = run;
	}

	@Override
	public void run()
	{
		while(running)
		{
			if(BelreNorMainActivity.stopRequested == false)
			{
				if(BelreNorMainActivity.calibrating)
				{
					if(BelreNorMainActivity.calibrationState < BelreNorMainActivity.calibrationSteps)
					{
						BelreNorMainActivity.ch1VoltIndex = BelreNorMainActivity.calibrationState;
						BelreNorMainActivity.ch2VoltIndex = BelreNorMainActivity.calibrationState;

						activity.startAcquisition();
					}
				}
				else
				{
					if (ScopeView.deviceIdentified)
					{
						activity.startAcquisition();
					}
				}
			}
			else
			{
				if (BelreNorMainActivity.finalFrame)
				{
					activity.startAcquisition();
				}
			}
		}
	}
}
