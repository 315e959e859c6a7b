// The start: does the phone's part around the app under Robolectric. It pairs the scope device
// stand-in, feeds the microphone a tone, starts the main screen and gives its scope a surface;
// then, as a user, picks Connect and the stand-in's row, lets the app run a few seconds and writes
// the scope's picture to target/scope.png. Run: mvn -q test -Dtest=ScopeLauncher
package com.belrenor.scope;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp")
public class ScopeLauncher
{
	// The microphone hears a tone of the given frequency at half scale, sampled at 44.1 kHz.
	public static void feedMicrophone(double hertz)
	{
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource()
		{
			long position = 0;

			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking)
			{
				for (int i = 0; i < size; i++, position++)
					buffer[offset + i] = (short) (16000 * Math.sin(2 * Math.PI * hertz * position / 44100));
				return size;
			}
		});
	}

	@Test
	public void start() throws Exception
	{
		new ScopeDeviceStandIn().start();
		feedMicrophone(440);
		BelreNorMainActivity activity = Robolectric.buildActivity(BelreNorMainActivity.class).setup().get();
		ScopeView view = activity.scopeView;
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(view.getHolder());

		// The user: Options, Connect, the stand-in's row.
		shadowOf(activity).clickMenuItem(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOption1).performClick();
		Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, list).setup().get();
		ListView paired = (ListView) devices.findViewById(R.id.paired_devices);
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		shadowOf(activity).receiveResult(list, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());

		for (int i = 0; i < 300; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.drawScope(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/scope.png"))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Scope: " + activity.statusText.getText().toString().replace('\n', '/') + "; picture in target/scope.png");
	}
}
