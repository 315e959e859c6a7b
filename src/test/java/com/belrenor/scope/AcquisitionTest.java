/*
 * Tests the activity against the device object from ScopeTestBase under Robolectric, using the
 * base class's start, connect and waitFor, and idling the main looper by hand to run handler
 * messages and timers. The tests check that a stop takes one more frame, that a frame with a bad
 * trailer byte is dropped, that a slow stream ends on a stop, what the log holds with and without
 * decimation, and the calibration offsets. The activity's and view's static fields carry state
 * between the app code and the assertions.
 */
package com.belrenor.scope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

public class AcquisitionTest extends ScopeTestBase
{
	// The stand-in's 1 kHz sine of 2 V at 1 V/div and 500 us/div: 64 units, five periods.
	static int sine(int i)
	{
		// Five periods over 512 samples, 64 units high. Sample 26 is 130 / 512 of a cycle, just
		// past a quarter period, so sine(26) = 64.
		return (int) Math.round(64 * Math.sin(2 * Math.PI * 5 * i / 512));
	}

	void stopAndWait()
	{
		// Stops, then waits until the final frame has come in and nothing is pending.
		activity.onMenuSelected(4);
		waitFor(() -> !BelreNorMainActivity.finalFrame && !BelreNorMainActivity.sendPending);
	}

	@Test
	public void capturesFramesAndAStopTakesOneMore() throws Exception
	{
		start();
		connect();
		// Peak bin 5 is five cycles across the ten divisions, which is 1 kHz at 500 us/div.
		waitFor(() -> ScopeView.fftIndexCh1 == 5);
		assertEquals(sine(26) + ScopeDeviceStandIn.offset(1, 2), ScopeView.ch1Samples[26]);

		activity.onMenuSelected(4);
		// Clearing the samples shows whether the frame after the stop still arrives.
		Arrays.fill(ScopeView.ch1Samples, 0);
		waitFor(() -> !BelreNorMainActivity.finalFrame);
		assertTrue(ScopeView.ch1Samples[26] > 0);
		Arrays.fill(ScopeView.ch1Samples, 0);
		// 800 ms with no new frame shows that no request goes out after the final one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ScopeView.ch1Samples[26]);
		assertTrue(activity.scopeView.cursorActive && activity.scopeView.lastReading > 0);
		// One blink timer runs, ticking each 100 ms.
		int ticks = activity.scopeView.lastReading;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.scopeView.lastReading - ticks <= 10);

		// Range 1 halves the sine: sine(26) / 2 = 32, plus that range's offset.
		BelreNorMainActivity.ch1VoltIndex = 1;
		activity.onMenuSelected(4);
		waitFor(() -> ScopeView.ch1Samples[26] == sine(26) / 2 + ScopeDeviceStandIn.offset(1, 1));
	}

	@Test
	public void aBrokenFrameIsDroppedAndTheNextShows() throws Exception
	{
		start();
		connect();
		stopAndWait();
		OutputStream feeder = shadowOf(device.device.createRfcommSocketToServiceRecord(BluetoothConnection.sppUuid)).getInputStreamFeeder();
		// The capture for the default request "ACQ 3 2 2 10 0 0".
		byte[] payload = device.capture(new String[] {"ACQ", "3", "2", "2", "10", "0", "0"}, 0);
		for (byte trailer : new byte[] {0, (byte) 0xF5})
		{
			Arrays.fill(ScopeView.ch1Samples, 0);
			BelreNorMainActivity.sendPending = true;
			activity.connection.requestMode = 3;
			activity.connection.write(new byte[] {'\r', '\n'});
			// Each pass frames the same 1024-byte payload (length bytes 4, 0) and changes only the
			// last trailer byte: with 0 the samples stay at 0, with 0xF5 the sine shows.
			feeder.write(new byte[] {(byte) 0xFA, (byte) 0xFA, (byte) 0xFA, 4, 0});
			feeder.write(payload);
			feeder.write(new byte[] {(byte) 0xF5, (byte) 0xF5, trailer});
			feeder.flush();
			waitFor(() -> !BelreNorMainActivity.sendPending);
			assertEquals(trailer == 0 ? 0 : sine(26) + ScopeDeviceStandIn.offset(1, 2), ScopeView.ch1Samples[26]);
		}
	}

	@Test
	public void aStopInTheSlowStreamShowsWhatCameSoFar() throws Exception
	{
		start();
		connect();
		stopAndWait();
		device.hangUp();
		BelreNorMainActivity.slowMode = true;
		activity.onMenuSelected(4);
		waitFor(() -> !activity.connection.ready);
		BluetoothSocket socket = device.device.createRfcommSocketToServiceRecord(BluetoothConnection.sppUuid);
		byte[] pairs = new byte[100];
		// 100 bytes are 50 sample pairs, each raw 168. That is 40 above centre, since the offsets
		// are zero with no calibration run.
		Arrays.fill(pairs, (byte) (128 + 40));
		shadowOf(socket).getInputStreamFeeder().write(pairs);
		// Waits until all bytes have been read, so the stop comes after them.
		while (socket.getInputStream().available() > 0)
			Thread.sleep(1);
		// The stop turns request mode 7 into 8, ending the stream; the last pair read, index 49,
		// is shown.
		activity.onMenuSelected(4);
		waitFor(() -> activity.connection.ready && !BelreNorMainActivity.sendPending);
		assertEquals(40, ScopeView.ch1Samples[49]);
		assertEquals(40, ScopeView.ch2Samples[49]);
	}

	File record()
	{
		activity.onMenuSelected(5);
		// Takes the first file in the external files folder as the new log.
		return activity.getExternalFilesDir(null).listFiles()[0];
	}

	@Test
	public void recordingWritesThePayloadDecimatedInSlowMode() throws Exception
	{
		start();
		connect();
		File log = record();
		waitFor(() -> log.length() >= 2048);
		stopAndWait();
		activity.onMenuSelected(5);
		byte[] payload = device.capture(new String[] {"ACQ", "10", "2", "2", "10", "0", "0"}, 0);
		// In normal mode the log's first 1024 bytes are the raw payload of request mode 10, the
		// recording mode.
		assertArrayEquals(payload, Arrays.copyOf(Files.readAllBytes(log.toPath()), 1024));

		log.delete();
		BelreNorMainActivity.slowMode = true;
		ScopeView.slowTimeBaseIndex = 1;
		// A decimation of 2 matches SLOW_DECIMATION[1].
		BelreNorMainActivity.logDecimation = 2;
		File slowLog = record();
		activity.onMenuSelected(4);
		waitFor(() -> slowLog.length() >= 1024);
		stopAndWait();
		activity.onMenuSelected(5);
		payload = device.capture(new String[] {"ACQ", "12", "2", "2", "1", "0", "0"}, 0);
		byte[] logged = Files.readAllBytes(slowLog.toPath());
		// Logged pair i equals payload bytes 4i and 4i+1, so one sample pair in two is kept.
		for (int i = 0; i < 256; i++)
			assertArrayEquals(Arrays.copyOfRange(payload, 4 * i, 4 * i + 2), Arrays.copyOfRange(logged, 2 * i, 2 * i + 2));
	}

	@Test
	public void calibrationTakesEachRangesOffsetOff()
	{
		start();
		connect();
		activity.onMenuSelected(6);
		// Calibration is over once the update thread has given the user's volt indexes back.
		waitFor(() -> !BelreNorMainActivity.calibrating && BelreNorMainActivity.calibrationState == 0);
		// Calibration ends with channel 1 back at the user's range 2.
		assertEquals(2, BelreNorMainActivity.ch1VoltIndex);
		// The sine starts at 0 V, so its first sample is the range's offset alone.
		for (int range = 0; range < 7; range++)
		{
			BelreNorMainActivity.ch1VoltIndex = range;
			int raw = 128 + ScopeDeviceStandIn.offset(1, range);
			// Each range's raw first sample is 128 plus its offset, and the calibrated sample
			// turns it into 0.
			waitFor(() -> BelreNorMainActivity.bufferCh1[0] == raw);
			assertEquals(0, ScopeView.ch1Samples[0]);
		}
	}
}
