/*
 * Each test builds a view without an activity and lays it out with exact sizes. It then reads a
 * size, the image matrix or a screen value.
 */
package de.mivalin.bewussttv.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.mivalin.bewussttv.TestApp;
import de.mivalin.bewussttv.ui.ScreenInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's own views laid out as a parent lays them out, and the screen as the start measures it. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = TestApp.context();

	/**
	 * EXACTLY specs offer the given size. Any difference in the measured size comes from the
	 * view's own measuring, as the frame heights below show.
	 */
	private static void layout(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	/**
	 * values[0] is the matrix's x scale; one value is enough because both checks use an even
	 * scale.
	 */
	private static float scale(ConfigurableImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[0];
	}

	@Test
	public void aNewRatioOrModeResizesALaidOutFrame() {
		AspectRatioFrameLayout frame = new AspectRatioFrameLayout(context);
		frame.setRatio(2f);
		// With ratio 2 and no fixed mode set, the frame keeps the full 300 height.
		layout(frame, 400, 300);
		assertEquals(300, frame.getHeight());
		frame.setFixed(1);
		layout(frame, 400, 300);
		// After setFixed(1) the height follows the width: 400 / 2 = 200. Changing the ratio to 4
		// on the already laid out frame gives 400 / 4 = 100.
		assertEquals(200, frame.getHeight());
		frame.setRatio(4f);
		layout(frame, 400, 300);
		assertEquals(100, frame.getHeight());
	}

	@Test
	public void anImageFromTheLayoutIsScaledByTheFillModeSetLater() {
		// player.png is 160x90: fitting 320x270 scales it by 2, covering by 3.
		ConfigurableImageView image = new ConfigurableImageView(context,
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/player").build());
		layout(image, 320, 270);
		assertEquals(2f, scale(image), 0.001f);
		// Mode 2 covers the box, so the larger factor of 3 is used instead of 2.
		image.setFillMode(2);
		layout(image, 320, 270);
		assertEquals(3f, scale(image), 0.001f);
	}

	@Test
	public void aResizableImageTakesItsPercentAfterAClearedImage() {
		FrameLayout parent = new FrameLayout(context);
		// The parent is laid out first, so its width exists when the image works out its size.
		layout(parent, 400, 1000);
		ResizableImageView image = new ResizableImageView(context);
		parent.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		image.setParentView(parent);
		// A null drawable set before the percent is the case under test. The real drawable comes
		// only after the percent.
		image.setImageDrawable(null);
		image.setPercent(50);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		image.setImageDrawable(drawable);
		layout(parent, 400, 1000);
		// 50 percent of the parent's 400 width is 200. The drawable's 200x100 ratio makes that 100
		// high. At 100 percent the width is 400 and the height 200.
		assertEquals(100, image.getHeight());
		image.setPercent(100);
		layout(parent, 400, 1000);
		assertEquals(200, image.getHeight());
	}

	@Test
	public void theScreenHasItsStatusBarWithoutASoftNavigationBar() {
		ScreenInfo screen = new ScreenInfo(new View(context));
		Resources res = context.getResources();
		assertFalse(screen.isSoftNavigationBar());
		// The expected height is read from the platform's "status_bar_height" dimen, so the test
		// needs no fixed number.
		assertEquals(res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android")), screen.getStatusBarHeight());
	}
}
