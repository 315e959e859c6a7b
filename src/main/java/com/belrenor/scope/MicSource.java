/*
 * Captures mono 16-bit microphone audio at 44100 Hz and turns it into the two traces and spectra
 * that ScopeView reads. start creates the AudioRecord and buffer and must succeed before
 * startCapture, which begins recording and runs captureLoop on a new thread until stopCapture.
 * Each pass reads one buffer and derives the sample step from the time base and each channel's
 * gain from its volt index. It fills ch1Samples and ch2Samples by interpolating the same mono
 * stream, with channel 2 read 50 steps later, and stores each channel's peak FFT bin.
 */
package com.belrenor.scope;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class MicSource
{
	private int bufferSize;
	private short[] buffer;
	private AudioRecord recorder = null;
	private Thread recordThread = null;
	private volatile boolean capturing = false;
	AudioRecord pendingRecorder = null;
	AudioTrack track = null;
	public FftProcessor fft = new FftProcessor();
	private float microsPerDivision, scaleFactor, leftGain, rightGain;
	public static float scale = 1.0f;

	/**
	 * Interpolates linearly between buffer[idx] and buffer[idx + 1], so position must stay below
	 * bufferSize - 1. For example, at 2.25 with samples 1000 and 2000, raw is 1250, /800 gives
	 * 1.5625, and with scale 1 and leftGain 2.5 the result is 3.
	 */
	private int scaledSample(float position, int channel)
	{
		int idx = (int) position;
		float raw = (buffer[idx + 1] - buffer[idx]) * (position - idx) + buffer[idx];
		float result = (raw / 800.0f) * scale;

		if (channel == 1)
			result *= leftGain;
		if (channel == 2)
			result *= rightGain;

		return (int) result;
	}

	public MicSource()
	{
		leftGain = 1;
		rightGain = 1;
	}

    final void captureLoop()
    {
        int state = 0, prevVal, idx;
        float step, pos;

        while (capturing)
        { recorder.read(buffer, 0, bufferSize);

            // The index is clamped to 6..14, and each value selects microsPerDivision.
            idx = ScopeView.timeBaseIndex;

            if (idx < 6)
                idx = 6;
            if (idx > 14)
                idx = 14;

			// step is microsPerDivision divided by scaleFactor and by 22.675737, the sample period
			// in microseconds at 44100 Hz. At 1000 µs per division with scaleFactor 1, step is
			// about 44.1 buffer samples per displayed point.
			if (idx == 6)
				microsPerDivision = 25.0f;
			if (idx == 7)
				microsPerDivision = 50.0f;
			if (idx == 8)
				microsPerDivision = 100.0f;
			if (idx == 9)
				microsPerDivision = 250.0f;
			if (idx == 10)
				microsPerDivision = 500.0f;
			if (idx == 11)
				microsPerDivision = 1000.0f;
			if (idx == 12)
				microsPerDivision = 2500.0f;
			if (idx == 13)
				microsPerDivision = 5000.0f;
			if (idx == 14)
				microsPerDivision = 10000.0f;

			// buffer positions advanced per displayed sample
			step = microsPerDivision / scaleFactor / 22.675737f;

            // Volt indexes 0 to 5 map to gains 1 to 50, and index 6 gives 0, which flattens the
            // trace. Any other value keeps the gain from the previous pass.
            if (BelreNorMainActivity.ch1VoltIndex == 0)
                leftGain = 1.0f;
            else if (BelreNorMainActivity.ch1VoltIndex == 1)
                leftGain = 2.5f;
			else if (BelreNorMainActivity.ch1VoltIndex == 2)
			    leftGain = 5.0f;
			else if (BelreNorMainActivity.ch1VoltIndex == 3)
			    leftGain = 10.0f;
			else if (BelreNorMainActivity.ch1VoltIndex == 4)
			    leftGain = 25.0f;
			else if (BelreNorMainActivity.ch1VoltIndex == 5)
			    leftGain = 50.0f;
			else if (BelreNorMainActivity.ch1VoltIndex == 6)
				leftGain = 0.0f;

			if (BelreNorMainActivity.ch2VoltIndex == 0)
                rightGain = 1.0f;
            else if (BelreNorMainActivity.ch2VoltIndex == 1)
                rightGain = 2.5f;
			else if (BelreNorMainActivity.ch2VoltIndex == 2)
			    rightGain = 5.0f;
			else if (BelreNorMainActivity.ch2VoltIndex == 3)
			    rightGain = 10.0f;
			else if (BelreNorMainActivity.ch2VoltIndex == 4)
			    rightGain = 25.0f;
			else if (BelreNorMainActivity.ch2VoltIndex == 5)
			    rightGain = 50.0f;
			else if (BelreNorMainActivity.ch2VoltIndex == 6)
				rightGain = 0.0f;

			// state 1 means searching for a trigger crossing. It is set only when triggerChannel
			// is 0 and persists across passes once cleared, so with any other trigger channel the
			// sweep free-runs.
			if (ScopeView.triggerChannel == 0)
				state = 1;

			// prevVal starts at the sample at buffer position 0, so the first crossing test has a
			// previous value.
			prevVal = scaledSample(0, 1);
			pos = step;

            for (int i = 0; i < 512; i++)
            {
                ScopeView.ch1Samples[i] = scaledSample(pos, 1);
                ScopeView.ch2Samples[i] = scaledSample(50 * step + pos, 2);

				if (state != 0)
				{
					if (ScopeView.triggerSlope == 0)
					{
						// On a crossing, i is reset to 0 and the loop's i++ puts the next sample
						// in slot 1. The trace therefore restarts at the crossing while pos keeps
						// advancing.
						if (ScopeView.triggerLevel <= ScopeView.ch1Samples[i] && ScopeView.triggerLevel >= prevVal)
						{
							i = 0;
							state = 0;
						}
					}
					else if (ScopeView.triggerLevel >= ScopeView.ch1Samples[i] && ScopeView.triggerLevel <= prevVal)
					{
						i = 0;
						state = 0;
					}

					// If 128 samples pass without a crossing, the search stops and the fill
					// restarts from the buffer start, untriggered.
					if (i > 128)
					{
						i = 0;
						state = 0;
						pos = step;
					}

					prevVal = ScopeView.ch1Samples[i];
				}

                pos += step;

                // Stops before the next channel 2 read, 50 steps ahead of channel 1, would pass
                // the buffer end; slots not reached keep their old values.
                if ((int) (pos + 50 * step) >= bufferSize - 1)
                    i = 10000;
            }

            // peakBin with source 0 reads the arrays just filled and writes ScopeView.spectrum1
            // and spectrum2.
            ScopeView.fftIndexCh1 = fft.peakBin(1, 0);
            ScopeView.fftIndexCh2 = fft.peakBin(2, 0);
        }
    }

	public boolean start()
	{
		boolean result = true;

		// The same bufferSize is the AudioRecord size and the short count that captureLoop reads
		// into buffer.
		bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		bufferSize *= 5;

		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

		// On failure start returns false and buffer stays unallocated, so startCapture must not
		// follow.
		if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
		{
			buffer = new short[bufferSize];

			// scaleFactor is read only here, so later changes to ScopeView.scaleFactorB take
			// effect at the next start.
			scaleFactor = ScopeView.scaleFactorB;
		}
		else
			result = false;

		return result;
	}

	public void startCapture()
	{
		recorder.startRecording();
		// capturing is set before the thread starts, so captureLoop enters its loop.
		capturing = true;
		recordThread = new Thread(new MicCaptureTask(this), "MicScope Thread");
		recordThread.start();
	}

	public void stopCapture()
	{
		if (recorder != null)
		{
			// Clearing capturing first lets captureLoop exit at its next check; stop() ends a
			// blocking read, and the pass ends before the release. The null guard makes repeat
			// calls do nothing.
			capturing = false;
			recorder.stop();
			try
			{
				recordThread.join();
			} catch (InterruptedException e)
			{
			}
			recorder.release();
			recorder = null;
			recordThread = null;
		}
	}
}
