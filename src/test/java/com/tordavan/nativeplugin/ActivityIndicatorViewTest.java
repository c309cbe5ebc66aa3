/*
 * Checks the spinner that ActivityIndicatorView adds to an activity's content frame. The tests
 * cover its size and position from fractional coordinates and a scale, that a second start reuses
 * a bar already shown, that stop hides and detaches it so the next start builds a new one, and
 * that a context that is not an Activity changes nothing. lastChild idles the main looper first,
 * so work posted by start or stop has run before the view tree is read.
 */
package com.tordavan.nativeplugin;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityIndicatorViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final FrameLayout content = activity.findViewById(android.R.id.content);

	private View lastChild() {
		shadowOf(Looper.getMainLooper()).idle();
		return content.getChildAt(content.getChildCount() - 1);
	}

	@Test
	public void startPlacesOneSpinnerStopHidesItAndTheNextStartBuildsAnew() {
		ActivityIndicatorView indicator = new ActivityIndicatorView(activity);
		int children = content.getChildCount();
		indicator.startActivityIndicator(0.25f, 0.75f, 1, 2f);
		ProgressBar bar = (ProgressBar) lastChild();
		assertEquals(children + 1, content.getChildCount());
		assertTrue(bar.isIndeterminate());
		assertEquals(View.VISIBLE, bar.getVisibility());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bar.getLayoutParams();
		// The size is 7% of the content size times the scale: a 480-wide frame at scale 2 gives
		// (int) (480 * 0.07 * 2) = 67.
		int width = (int) (content.getWidth() * 0.07f * 2f);
		int height = (int) (content.getHeight() * 0.07f * 2f);
		assertEquals(width, params.width);
		assertEquals(height, params.height);
		// The margins centre the bar on the fractional point: (int) (480 * 0.25) - 67 / 2 = 120 -
		// 33 = 87.
		assertEquals((int) (content.getWidth() * 0.25f) - width / 2, params.leftMargin);
		assertEquals((int) (content.getHeight() * 0.75f) - height / 2, params.topMargin);

		// A start while the bar is shown keeps the same bar, even with different arguments.
		indicator.startActivityIndicator(0.5f, 0.5f, 0, 1f);
		assertSame(bar, lastChild());
		assertEquals(children + 1, content.getChildCount());

		indicator.stopActivityIndicator();
		lastChild();
		assertEquals(View.GONE, bar.getVisibility());
		assertNull(bar.getParent());

		// After stop, the next start builds a new ProgressBar.
		indicator.startActivityIndicator(0.5f, 0.5f, 3, 1f);
		assertNotSame(bar, lastChild());
		assertEquals(children + 1, content.getChildCount());
	}

	@Test
	public void withoutAnActivityStartAndStopDoNothing() {
		// A ContextWrapper around the Application is not an Activity, so there is no content frame
		// to add to.
		ContextWrapper context = new ContextWrapper(activity.getApplication());
		ActivityIndicatorView indicator = new ActivityIndicatorView(context);
		int children = content.getChildCount();
		indicator.startActivityIndicator(0.5f, 0.5f, 0, 1f);
		indicator.stopActivityIndicator();
		lastChild();
		assertEquals(children, content.getChildCount());
		// assetsActivityIndicator returns the AssetManager of the context it was given.
		assertSame(context.getAssets(), indicator.assetsActivityIndicator());
	}
}
