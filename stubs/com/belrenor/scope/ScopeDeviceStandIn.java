// Stand-in for the scope device, which this machine lacks: the far end of Robolectric's Bluetooth
// socket. It answers WHO, SER and BTA with a line each, and each "ACQ mode v1 v2 timeBase level
// slope" request with samples it computes from those settings, framed as the mode asks.
package com.belrenor.scope;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;

public class ScopeDeviceStandIn extends Thread
{
	public static final String NAME = "Scope stand-in";
	public static final String ADDRESS = "00:11:22:33:44:55";
	// Volts per division of each volt range; range 6 is off.
	static final double[] VOLTS_PER_DIV = {5, 2, 1, 0.5, 0.2, 0.1, 0};
	static final double[] SLOW_SECONDS_PER_DIV = {1, 2, 5, 10, 20, 50};

	public final BluetoothDevice device;
	private BufferedReader requests;
	private OutputStream replies;
	private double streamTime;

	// Pairs the device with the phone.
	public ScopeDeviceStandIn()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		setDaemon(true);
	}

	// Ch1 is a 1 kHz sine of 2 V, ch2 a 500 Hz square of 1 V, each on the range's zero offset.
	static int offset(int channel, int range)
	{
		return channel == 1 ? 3 * range - 8 : 7 - 2 * range;
	}

	private static int sample(int channel, int range, double signal)
	{
		double counts = range < 6 ? signal / VOLTS_PER_DIV[range] * ScopeView.UNITS_PER_DIV : 0;
		return Math.max(0, Math.min(255, 128 + offset(channel, range) + (int) Math.round(counts)));
	}

	// 512 sample pairs from time start; a calibration capture (mode 4) reads the offsets alone.
	byte[] capture(String[] request, double start)
	{
		int mode = Integer.parseInt(request[1]), range1 = Integer.parseInt(request[2]), range2 = Integer.parseInt(request[3]);
		int timeBase = Integer.parseInt(request[4]), level = Integer.parseInt(request[5]);
		boolean slow = mode == 7 || mode == 12;
		double perDiv = slow ? SLOW_SECONDS_PER_DIV[timeBase] : ScopeView.secondsPerDiv(timeBase);
		double step = perDiv / ScopeView.scaleFactorB, amplitude = mode == 4 ? 0 : 2;
		// The trace starts where the sine crosses the trigger level on the chosen slope.
		double volts = range1 < 6 ? level * VOLTS_PER_DIV[range1] / ScopeView.UNITS_PER_DIV : 0;
		double phase = Math.abs(volts) < amplitude ? Math.asin(volts / amplitude) : 0;
		if (Integer.parseInt(request[6]) != 0)
			phase = Math.PI - phase;
		if (slow)
			phase = 0;

		byte[] payload = new byte[1024];
		for (int i = 0; i < 512; i++)
		{
			double t = start + i * step;
			double sine = amplitude * Math.sin(2 * Math.PI * 1000 * t + phase);
			double square = amplitude / 2 * Math.signum(Math.sin(2 * Math.PI * 500 * t + 1e-9));
			payload[2 * i] = (byte) sample(1, range1, sine);
			payload[2 * i + 1] = (byte) sample(2, range2, square);
		}
		streamTime = start + 512 * step;
		return payload;
	}

	private void reply(String request) throws IOException
	{
		String[] words = request.trim().split(" ");
		if (words[0].equals("WHO"))
			replies.write("SCOPE STAND-IN 2CH\n".getBytes());
		else if (words[0].equals("SER"))
			replies.write(("SN " + ADDRESS.replace(":", "") + "\n").getBytes());
		else if (words[0].equals("BTA"))
			replies.write("BAT 3.95 V\n".getBytes());
		else if (words[0].equals("ACQ"))
		{
			int mode = Integer.parseInt(words[1]);
			if (mode == 7)
			{
				// Packets stream on until the next request, a sample pair at a time.
				streamTime = 0;
				while (!requests.ready())
				{
					byte[] packet = capture(words, streamTime);
					for (int i = 0; i < packet.length && !requests.ready(); i += 2)
						replies.write(packet, i, 2);
				}
				return;
			}
			byte[] payload = capture(words, 0);
			if (mode == 3 || mode == 4)
				replies.write(new byte[] {(byte) 0xFA, (byte) 0xFA, (byte) 0xFA});
			replies.write(new byte[] {(byte) (payload.length >> 8), (byte) payload.length});
			replies.write(payload);
			if (mode == 3 || mode == 4)
				replies.write(new byte[] {(byte) 0xF5, (byte) 0xF5, (byte) 0xF5});
		}
		replies.flush();
	}

	// Answers requests until the link breaks or hangUp() ends it.
	@Override
	public void run()
	{
		try
		{
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothConnection.sppUuid);
			requests = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink()));
			replies = shadowOf(socket).getInputStreamFeeder();
			// A pipe's reader waits up to a second for bytes that are not flushed, so requests are
			// polled.
			while (true)
			{
				if (requests.ready())
					reply(requests.readLine());
				else
					Thread.sleep(1);
			}
		} catch (IOException | InterruptedException e)
		{
		}
	}

	// Ends the device's thread without closing the link, as a device that goes out of range.
	public void hangUp() throws InterruptedException
	{
		interrupt();
		join();
	}
}
