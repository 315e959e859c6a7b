/*
 * Draws the scope view into an offscreen bitmap and checks colours at points placed by whole grid
 * divisions. Samples are written straight into the static sample arrays, and the same drawing
 * routine the app would choose for the current mode is called. Other tests check that an
 * options-dialog button starts its screen and closes the dialog. They also check that XY mode
 * plots a point and that a drag shifts the picture.
 */
package com.belrenor.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * NATIVE graphics makes Canvas draw real pixels, so getPixel returns what was painted rather than
 * blanks.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends ScopeTestBase
{
	// The colour at a point, each channel taken as on or off, so that smoothed edges count.
	static int colour(Bitmap bitmap, int x, int y)
	{
		int pixel = bitmap.getPixel(x, y);
		// Each channel above 0x30 counts as full, so an anti-aliased pixel of (200, 190, 12) reads
		// as (255, 255, 0), which is Color.YELLOW.
		return Color.rgb(Color.red(pixel) > 0x30 ? 255 : 0, Color.green(pixel) > 0x30 ? 255 : 0, Color.blue(pixel) > 0x30 ? 255 : 0);
	}

	Bitmap draw(ScopeView view)
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		if (ScopeView.xyMode)
			view.drawXyMode(new Canvas(bitmap));
		else
			view.drawScope(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void drawsGridAndBothTraces()
	{
		start();
		ScopeView view = giveSurface();
		// A ch1 value of 32 is expected to draw three divisions down and a ch2 value of -64 six
		// divisions down; x sits at 2.5 divisions so no vertical grid line covers the traces.
		Arrays.fill(ScopeView.ch1Samples, 32);
		Arrays.fill(ScopeView.ch2Samples, -64);

		Bitmap bitmap = draw(view);
		int x = (int) (2.5 * view.divWidth);
		assertEquals(Color.YELLOW, colour(bitmap, x, (int) (3 * view.divHeight)));
		assertEquals(Color.CYAN, colour(bitmap, x, (int) (6 * view.divHeight)));
		// One division down is a horizontal grid line, white while the grid is shown and black
		// once showGrid is false.
		assertEquals(Color.WHITE, colour(bitmap, x, (int) view.divHeight));

		BelreNorMainActivity.showGrid = false;
		assertEquals(Color.BLACK, colour(draw(view), x, (int) view.divHeight));
	}

	@Test
	public void anOptionRunsItsActionAndClosesTheDialog()
	{
		start();
		// Menu item 0 opens the options dialog; its second button is expected to close the dialog
		// and start ControlBtnActivity.
		shadowOf(activity).clickMenuItem(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btnOption2).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(ControlBtnActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void xyModePlotsChannel1AcrossAndADragMovesIt()
	{
		start();
		ScopeView view = giveSurface();
		ScopeView.xyMode = true;
		Arrays.fill(ScopeView.ch1Samples, 48);
		// ch2 ramps from -32 at i = 0 to 31 at i = 511, while ch1 stays at 48.
		for (int i = 0; i < 512; i++)
			ScopeView.ch2Samples[i] = i / 8 - 32;

		int x = (int) (6.5 * view.divWidth), y = (int) (4.5 * view.divHeight);
		// In XY mode some point of this plot is expected at 6.5 divisions across and 4.5 down.
		assertEquals(Color.YELLOW, colour(draw(view), x, y));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 110, 120, 0));
		Bitmap moved = draw(view);
		// A drag of 10 pixels right and 20 down is expected to move the plot by exactly that much,
		// leaving its old place black.
		assertEquals(Color.YELLOW, colour(moved, x + 10, y + 20));
		assertEquals(Color.BLACK, colour(moved, x, y));
	}
}
