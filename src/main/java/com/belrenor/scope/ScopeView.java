/*
 * Draws the scope on a SurfaceView through a DrawThread that lives from surfaceCreated to
 * surfaceDestroyed. It draws either both channels against time, with the trigger line and labels,
 * or channel 2 against channel 1 in XY mode. The samples, indexes and trigger settings it reads
 * are static fields written by BelreNorMainActivity, ControlBtnActivity and WaveformHandler. The
 * grid is ten divisions by eight with 32 sample units per division, so centred samples from -128
 * to +128 span the full height. divWidth and divHeight stay zero until updateLayout runs.
 */
package com.belrenor.scope;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Locale;

public class ScopeView extends SurfaceView implements SurfaceHolder.Callback
{
	public static int frameCountdown = 0;
	/**
	 * Index 10 is 500 us per division by secondsPerDiv.
	 */
	public static int timeBaseIndex = 10;
	public static int slowTimeBaseIndex = 0;
	/**
	 * Position of the wait marker, in fifths of a division from the left.
	 */
	public static int waitMarkerPos = 0;
	public static boolean xyMode = false;
	// Set once the device has answered its identification; cleared when the link fails or is lost.
	public static volatile boolean deviceIdentified = false;
	public static int[] ch1Samples = new int[512];
	public static int[] ch2Samples = new int[512];
	public static int[] spectrum1 = new int[256];
	public static int[] spectrum2 = new int[256];
	public static int fftIndexCh1 = 0;
	public static int fftIndexCh2 = 0;
	public static int triggerChannel = 0;
	public static int triggerSlope = 0;
	public static int triggerLevel = 0;
	// Display samples per division: 512 samples span the ten divisions of the grid.
	public static float scaleFactorB = 51.2f;

	// Sample units per vertical division; the grid is ten divisions wide and eight high.
	static final int UNITS_PER_DIV = 32;
	static final double[] TIME_STEPS = {1, 2.5, 5};

	public boolean cursorActive = false;
	/**
	 * WaveformHandler sets this to 0 whenever a reply comes in.
	 */
	public int lastReading = 0;
	public boolean frozen = false;
	public float xyOffsetX = 0, xyOffsetY = 0;
	/**
	 * Size of one division in pixels, set by updateLayout.
	 */
	float divWidth, divHeight;

	private final String[] voltLabels, timeLabels, slowTimeLabels;
	private final String ch1Name, ch2Name;
	private String settingsLabel = "";
	private final Paint gridPaint = new Paint(), ch1Paint = new Paint(), ch2Paint = new Paint();
	private final Paint triggerPaint = new Paint(), markerPaint = new Paint();
	/**
	 * 511 segments join 512 samples, and each segment is stored as four floats, x0, y0, x1, y1, as
	 * Canvas.drawLines takes them.
	 */
	private final float[] line1 = new float[511 * 4], line2 = new float[511 * 4];
	private DrawThread drawThread;

	public ScopeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		getHolder().addCallback(this);
		voltLabels = getResources().getStringArray(R.array.volt_labels);
		timeLabels = getResources().getStringArray(R.array.time_labels);
		slowTimeLabels = getResources().getStringArray(R.array.slow_time_labels);
		ch1Name = context.getString(R.string.channel1) + " ";
		ch2Name = context.getString(R.string.channel2) + " ";
		gridPaint.setColor(Color.DKGRAY);
		ch1Paint.setColor(Color.YELLOW);
		ch2Paint.setColor(Color.CYAN);
		triggerPaint.setColor(Color.RED);
		markerPaint.setColor(Color.GREEN);
		gridPaint.setStrokeWidth(2);
		ch1Paint.setStrokeWidth(2);
		ch2Paint.setStrokeWidth(2);
		triggerPaint.setStrokeWidth(2);
		ch1Paint.setTextSize(16);
		ch2Paint.setTextSize(16);
		markerPaint.setTextSize(16);
	}

	// Seconds per division of a time base index: 1-2.5-5 steps, index 6 being 25 us.
	static double secondsPerDiv(int index)
	{
		// Integer division picks the decade. Index 6 gives TIME_STEPS[7 % 3] = 2.5 times 10^(7 / 3
		// - 7) = 10^-5, so 25 us; index 10 gives 5 × 10^-4, so 500 us.
		return TIME_STEPS[(index + 1) % 3] * Math.pow(10, (index + 1) / 3 - 7);
	}

	// The sample value at a height on the view.
	int levelAt(float y)
	{
		// Inverse of yOf: y = 4 * divHeight, the centre line, gives 0; y = 0 gives +128; the
		// bottom edge gives -128. With divHeight 50, y = 100 gives 64.
		return (int) ((4 * divHeight - y) * UNITS_PER_DIV / divHeight);
	}

	private float yOf(int sample)
	{
		return 4 * divHeight - sample * divHeight / UNITS_PER_DIV;
	}

	private String frequency(int bin)
	{
		// In slow mode the decimation value serves as seconds per division, so bin 5 at slow time
		// base 0 gives 5 × 51.2 / 512 = 0.5 Hz.
		double seconds = BelreNorMainActivity.slowMode ? ControlBtnActivity.SLOW_DECIMATION[slowTimeBaseIndex] : secondsPerDiv(timeBaseIndex);
		// A bin counts cycles over the ten divisions: bin 5 at 500 us/div gives 5 × 51.2 / (512 ×
		// 0.0005) = 1000 Hz, shown as "1.00 kHz".
		double hertz = bin * scaleFactorB / (512 * seconds);
		return hertz >= 1000 ? String.format(Locale.US, "%.2f kHz", hertz / 1000) : String.format(Locale.US, "%.1f Hz", hertz);
	}

	public void updateLayout(Canvas canvas)
	{
		// The labels take the two text lines below the grid.
		divWidth = getWidth() / 10f;
		// Height 440 with 16 px text gives (440 - 40) / 8 = 50 px per division.
		divHeight = (getHeight() - 2.5f * ch1Paint.getTextSize()) / 8f;
		// A new layout means the settings label has to be drawn again.
		BelreNorMainActivity.redrawNeeded = true;
	}

	private void drawGrid(Canvas canvas)
	{
		// The background is cleared even with the grid off, so each frame starts from black.
		canvas.drawColor(Color.BLACK);

		if (BelreNorMainActivity.showGrid)
		{
			for (int i = 0; i <= 10; i++)
				canvas.drawLine(i * divWidth, 0, i * divWidth, 8 * divHeight, gridPaint);
			for (int i = 0; i <= 8; i++)
				canvas.drawLine(0, i * divHeight, 10 * divWidth, i * divHeight, gridPaint);
		}
	}

	public void drawScope(Canvas canvas)
	{
		drawGrid(canvas);

		// 512 samples share the grid width, so the last point, sample 511, falls one step short of
		// the right edge.
		float step = 10 * divWidth / 512;
		for (int i = 0; i < 511; i++)
		{
			line1[4 * i] = line2[4 * i] = i * step;
			line1[4 * i + 2] = line2[4 * i + 2] = (i + 1) * step;
			line1[4 * i + 1] = yOf(ch1Samples[i]);
			line1[4 * i + 3] = yOf(ch1Samples[i + 1]);
			line2[4 * i + 1] = yOf(ch2Samples[i]);
			line2[4 * i + 3] = yOf(ch2Samples[i + 1]);
		}
		canvas.drawLines(line1, ch1Paint);
		canvas.drawLines(line2, ch2Paint);

		float level = yOf(triggerLevel);
		canvas.drawLine(0, level, 10 * divWidth, level, triggerPaint);

		// The settings labels follow a change of settings; the peak frequencies follow each frame.
		if (BelreNorMainActivity.redrawNeeded)
		{
			// The flag is cleared here, so the label string is rebuilt only after a setting
			// changes, not on every frame.
			BelreNorMainActivity.redrawNeeded = false;
			String time = BelreNorMainActivity.slowMode ? slowTimeLabels[slowTimeBaseIndex] : timeLabels[timeBaseIndex];
			settingsLabel = time + "/div";
		}
		// Baseline of the first text line, one text height below the grid.
		float text = 8 * divHeight + ch1Paint.getTextSize();
		canvas.drawText(ch1Name + voltLabels[BelreNorMainActivity.ch1VoltIndex] + "/div " + frequency(fftIndexCh1), 0, text, ch1Paint);
		// Channel 2's label starts at the middle of the grid.
		canvas.drawText(ch2Name + voltLabels[BelreNorMainActivity.ch2VoltIndex] + "/div " + frequency(fftIndexCh2), 5 * divWidth, text, ch2Paint);
		canvas.drawText(settingsLabel, 0, text + ch1Paint.getTextSize(), markerPaint);

		if (BelreNorMainActivity.sendPending)
			canvas.drawRect(waitMarkerPos * divWidth / 5, 0, (waitMarkerPos + 1) * divWidth / 5, divHeight / 8, markerPaint);
		if (cursorActive)
			canvas.drawRect(10 * divWidth - divWidth / 4, 0, 10 * divWidth, divHeight / 2, triggerPaint);
	}

	// Channel 1 across, channel 2 up, around the grid's centre moved by the XY offset.
	public void drawXyMode(Canvas canvas)
	{
		drawGrid(canvas);

		// XY drawing reuses line1; drawScope rewrites all of it on its next call.
		float[] points = line1;
		float x0 = 5 * divWidth + xyOffsetX, y0 = 4 * divHeight + xyOffsetY;
		for (int i = 0; i < 511; i++)
		{
			// 32 units per division on both axes: sample 64 lands two divisions right of x0.
			points[4 * i] = x0 + ch1Samples[i] * divWidth / UNITS_PER_DIV;
			points[4 * i + 1] = y0 - ch2Samples[i] * divHeight / UNITS_PER_DIV;
			points[4 * i + 2] = x0 + ch1Samples[i + 1] * divWidth / UNITS_PER_DIV;
			points[4 * i + 3] = y0 - ch2Samples[i + 1] * divHeight / UNITS_PER_DIV;
		}
		canvas.drawLines(points, ch1Paint);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		drawThread = new DrawThread(holder, this);
		// Requires the view to sit inside BelreNorMainActivity; any other host makes this cast
		// throw ClassCastException.
		drawThread.setActivity((BelreNorMainActivity) getContext());
		drawThread.setRunning(true);
		drawThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		drawThread.setRunning(false);
		try
		{
			// Waits for the drawing thread to end so it never draws on a surface that is gone; an
			// interrupt ends the wait early.
			drawThread.join();
		} catch (InterruptedException e)
		{
		}
	}
}
