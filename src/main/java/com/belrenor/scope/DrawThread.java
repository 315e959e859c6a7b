/*
 * Runs the rendering loop on its own thread against a SurfaceHolder. run first locks one canvas so
 * ScopeView.updateLayout can lay out against it, then, while running is true, draws a frame about
 * every 25 ms unless the view is frozen. drawFrame chooses XY or time-domain drawing and posts any
 * canvas it managed to lock.
 */
package com.belrenor.scope;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class DrawThread extends Thread
{
	private volatile boolean running = false;
	private SurfaceHolder holder;
	private Canvas canvas;
	private ScopeView scopeView;
	public BelreNorMainActivity activity;
	public boolean paused = false;
	public boolean flag = false;
	private int frameInterval = 5;

	public void drawFrame()
	{
		canvas = null;

		try
		{
			canvas = holder.lockCanvas(null);

			if (canvas != null)
			{
				synchronized (holder)
				{
					if (ScopeView.xyMode)
						scopeView.drawXyMode(canvas);
					else
						scopeView.drawScope(canvas);
				}
			}
		} finally
		{
			if (canvas != null)
			{
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	public void setActivity(BelreNorMainActivity activity)
	{
		this.activity = activity;
	}

	public DrawThread(SurfaceHolder holder, ScopeView scopeView)
	{
		this.holder = holder;
		this.scopeView = scopeView;
	}

	/**
	 * running is volatile, so setRunning(false) from another thread ends the loop after the
	 * current frame and sleep.
	 */
	public void setRunning(boolean run)
	{
		running = run;
	}

	@Override
	public void run()
	{
		canvas = null;

		try
		{
			canvas = holder.lockCanvas(null);

			synchronized (holder)
			{
				scopeView.updateLayout(canvas);
			}
		} finally
		{
			if (canvas != null)
			{
				holder.unlockCanvasAndPost(canvas);
			}
		}

		while (running)
		{
			if (scopeView.frozen == false)
			{
				drawFrame();
			}

			try
			{
				Thread.sleep(25);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
