/*
 * Does Unity's part for the plug-in, under Robolectric as the Android host: sets the player's
 * activity, then calls the public Java methods the way the game's C# does through JNI. Run it with
 * mvn -B -q test -Dtest=UnityHostExample (see README for its -D properties).
 */
package com.tordavan.epsfont;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tordavan.nativeplugin.ActivityIndicatorView;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/**
	 * Reads an int system property such as -Dsize=48; if it is unset the result is def, and a
	 * non-number throws NumberFormatException.
	 */
	private static int intArg(String name, int def) {
		return Integer.parseInt(System.getProperty(name, "" + def));
	}

	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The activity is set before getFontInstance, in the same order as the host.
		UnityPlayer.currentActivity = activity;
		EPSFont font = EPSFont.getFontInstance();

		File fontFile = new File(System.getProperty("font", "src/test/resources/DejaVuSansMono.ttf"));
		String name = fontFile.getName();
		System.out.println("loadFontAsset(" + name + ") = "
				+ font.loadFontAsset(name.toCharArray(), fontFile.getPath().toCharArray()));

		byte[] text = System.getProperty("text", "Hello").getBytes(StandardCharsets.UTF_8);
		// The job refers to the font by its file name without a trailing ".ttf", the name it was
		// loaded under.
		char[] fontName = name.replaceFirst("\\.ttf$", "").toCharArray();
		// Boolean.getBoolean is true only when the property equals "true"; outline and shadow are
		// read as ints and widened to the float parameters.
		font.scheduleJob(text, fontName, intArg("size", 32), Boolean.getBoolean("alpha"), false, false, false,
				Boolean.getBoolean("glyph"), intArg("outline", 0), intArg("shadow", 0), 0,
				intArg("maxWidth", 1024), intArg("maxHeight", 1024), intArg("textureAlign", 0), 1);
		System.out.println("getTextInfo(1) = " + Arrays.toString(font.getTextInfo(1)));
		// Codes 0 to 5 are the ones EPSFontTest checks against the paint.
		for (int code = 0; code <= 5; code++) {
			System.out.println("getTextMetric(1, " + code + ") = " + font.getTextMetric(1, code));
		}
		// Setting an offset of 0, 0 makes the upload a sub-image upload at the texture origin.
		font.updateTextureOffset(1, 0, 0);
		System.out.println("updateTextureOffset(1, 0, 0)");
		font.processJob(1);
		System.out.println("processJob(1), then getTextInfo(1) = " + Arrays.toString(font.getTextInfo(1)));
		EPSFont.nativeProcessJobs();
		System.out.println("nativeProcessJobs() drew and uploaded texture 1");
		// Job 2 is scheduled and then removed without processing, to show that getTextInfo returns
		// null afterwards.
		font.scheduleJob(text, fontName, 16, false, false, false, false, false, 0, 0, 0, 256, 256, 0, 2);
		font.removeJob(2);
		System.out.println("removeJob(2), then getTextInfo(2) = " + Arrays.toString(font.getTextInfo(2)));

		ActivityIndicatorView indicator = new ActivityIndicatorView(activity);
		indicator.startActivityIndicator(0.5f, 0.5f, 0, 1f);
		// Idling the main looper runs any work that start posted, so the bar is in the view tree
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = (FrameLayout) activity.findViewById(android.R.id.content);
		// The spinner is the last child of the activity's content frame.
		View bar = content.getChildAt(content.getChildCount() - 1);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bar.getLayoutParams();
		System.out.println("startActivityIndicator: " + bar.getClass().getSimpleName() + " " + params.width + "x"
				+ params.height + " at " + params.leftMargin + "," + params.topMargin + " in "
				+ content.getWidth() + "x" + content.getHeight() + ", visibility " + bar.getVisibility());
		indicator.stopActivityIndicator();
		// Idles again, so the stop has taken effect before the visibility is printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("stopActivityIndicator: visibility " + bar.getVisibility() + " (GONE = " + View.GONE + ")");
	}
}
