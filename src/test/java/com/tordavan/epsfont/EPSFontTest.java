/*
 * Exercises the font plug-in under Robolectric the way its host calls it. Each test schedules text
 * jobs by id and reads back a size array from getTextInfo and metrics from getTextMetric;
 * rendering tests call processJob and then the static nativeProcessJobs, whose GL uploads
 * ShadowGLUtils records. Before every test, startLikeUnity builds an activity and resets the
 * shared instance through reflection, so each test gets a fresh instance bound to that activity.
 * It also clears the recorded uploads, because that list is static and would carry over between
 * tests. Most tests go through info, which always uses job id 1, so a newer call replaces the job
 * stored under that id.
 */
package com.tordavan.epsfont;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Paint.FontMetrics;
import android.text.TextPaint;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLUtils.class)
public class EPSFontTest {

	/**
	 * The path is relative, so tests must run from the module root; loadFontAsset also takes it as
	 * the fallback file path.
	 */
	private static final String FONT_PATH = "src/test/resources/DejaVuSansMono.ttf";

	private Activity activity;
	private EPSFont font;

	@Before
	public void startLikeUnity() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		font = newFontInstance(activity);
		ShadowGLUtils.uploads.clear();
	}

	/** Unity sets its activity before the game first asks for the shared instance. */
	private static EPSFont newFontInstance(Activity activity) throws Exception {
		UnityPlayer.currentActivity = activity;
		// Clearing the private fontInstance field makes getFontInstance build a new instance
		// instead of returning one made in an earlier test with another activity.
		Field instance = EPSFont.class.getDeclaredField("fontInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		return EPSFont.getFontInstance();
	}

	/**
	 * Font size is fixed at 20, and the three flags after alpha are false and the argument after
	 * shadow is 0, so tests vary only alpha, glyph, outline, shadow, the maxima, textureAlign and
	 * id.
	 */
	private void schedule(String text, String fontName, boolean alpha, boolean glyph, float outline,
			float shadow, int maxWidth, int maxHeight, int textureAlign, int id) {
		font.scheduleJob(text.getBytes(StandardCharsets.UTF_8), fontName.toCharArray(), 20, alpha, false,
				false, false, glyph, outline, shadow, 0, maxWidth, maxHeight, textureAlign, id);
	}

	/**
	 * Uses the empty font name and id 1; clone gives each call its own array, so values kept from
	 * earlier calls stay as read.
	 */
	private int[] info(String text, boolean glyph, float outline, float shadow, int maxWidth, int maxHeight,
			int textureAlign) {
		schedule(text, "", false, glyph, outline, shadow, maxWidth, maxHeight, textureAlign, 1);
		return font.getTextInfo(1).clone();
	}

	/**
	 * Plain layout: no glyph mode, no outline or shadow, 1000 by 1000 maxima and textureAlign 0.
	 */
	private int[] info(String text) {
		return info(text, false, 0, 0, 1000, 1000, 0);
	}

	@Test
	public void measuresTextAndKeepsTheLatestJobPerId() {
		int[] hello = info("Hello");
		assertTrue(hello[0] > 20 && hello[1] > 10);
		// For plain text, indices 2 and 3 are 0, and the texture size in 4 and 5 equals the text
		// size in 0 and 1 when textureAlign is 0.
		assertEquals(0, hello[2]);
		assertEquals(0, hello[3]);
		assertEquals(hello[0], hello[4]);
		assertEquals(hello[1], hello[5]);
		assertTrue(info("Hello Hello")[0] > hello[0]);
		// An id that was never scheduled yields null, not an empty array.
		assertNull(font.getTextInfo(7));
	}

	@Test
	public void outlineAndShadowGrowTheTextAndMaximaClampIt() {
		int[] plain = info("Hello");
		int[] outlined = info("Hello", false, 2, 0, 1000, 1000, 0);
		// An outline of 2 grows both width and height by twice its value, 4 pixels.
		assertEquals(plain[0] + 4, outlined[0]);
		assertEquals(plain[1] + 4, outlined[1]);
		// A shadow of 3 adds exactly 3 to the height.
		assertEquals(plain[1] + 3, info("Hello", false, 0, 3, 1000, 1000, 0)[1]);
		int[] clamped = info("Hello", false, 0, 0, 10, 5, 0);
		assertEquals(10, clamped[0]);
		assertEquals(5, clamped[1]);
		// Maxima of 0 still give a 1 by 1 size, never 0 by 0.
		int[] none = info("Hello", false, 0, 0, 0, 0, 0);
		assertEquals(1, none[0]);
		assertEquals(1, none[1]);
	}

	@Test
	public void textWiderThanMaxWidthWraps() {
		int[] line = info("Hello world");
		// A max width of half the one-line width plus 10 forces "Hello world" onto two lines; the
		// check allows 2 pixels of slack against twice one line's height.
		int[] wrapped = info("Hello world", false, 0, 0, line[0] / 2 + 10, 1000, 0);
		assertTrue(wrapped[1] >= 2 * line[1] - 2);
	}

	@Test
	public void glyphModeUsesInkBoundsAndAOnePixelLargerTexture() {
		int[] layout = info("ace");
		int[] glyph = info("ace", true, 0, 0, 1000, 1000, 16);
		// "ace" has no ascenders or descenders, so its ink bounds are shorter than the layout line
		// height.
		assertTrue(glyph[1] < layout[1]);
		assertTrue(glyph[3] > 0);
		// Even with textureAlign 16, the texture is expected to be exactly one pixel larger than
		// the ink size in each direction.
		assertEquals(glyph[0] + 1, glyph[4]);
		assertEquals(glyph[1] + 1, glyph[5]);
	}

	@Test
	public void textureAlignRoundsToMultipleOrPowerOfTwoOrKeepsExact() {
		int[] text = info("Hello");
		int[] multiple = info("Hello", false, 0, 0, 1000, 1000, 10);
		// A positive textureAlign rounds up to a multiple: a width of 47 gives (47 + 9) / 10 * 10
		// = 50.
		assertEquals((text[0] + 9) / 10 * 10, multiple[4]);
		assertEquals((text[1] + 9) / 10 * 10, multiple[5]);
		int[] power = info("Hello", false, 0, 0, 1000, 1000, -1);
		// A value of -1 rounds up to a power of two: 47 gives highestOneBit(46) * 2 = 64, and
		// subtracting 1 first keeps an exact power such as 64 at 64.
		assertEquals(Integer.highestOneBit(text[0] - 1) * 2, power[4]);
		assertEquals(Integer.highestOneBit(text[1] - 1) * 2, power[5]);
		// Every size is a multiple of 1, so the texture keeps the exact text size.
		int[] exact = info("Hello", false, 0, 0, 1000, 1000, 1);
		assertEquals(text[0], exact[4]);
		assertEquals(text[1], exact[5]);
	}

	@Test
	public void metricsFollowThePaint() {
		info("Hi!");
		// The expected values come from a TextPaint at the same size 20 that schedule passes, with
		// the default typeface used for the empty font name.
		TextPaint paint = new TextPaint();
		paint.setTextSize(20);
		FontMetrics metrics = paint.getFontMetrics();
		float[] widths = new float[3];
		paint.getTextWidths("Hi!", widths);
		// Codes: 0 is descent minus ascent, 1 the ascent as a positive number, 2 descent, 3
		// bottom, 4 leading cut to an int, 5 the sum of the advance widths; code 6 and an unknown
		// id both read 0.
		assertEquals(metrics.descent - metrics.ascent, font.getTextMetric(1, 0), 0.01f);
		assertEquals(-metrics.ascent, font.getTextMetric(1, 1), 0.01f);
		assertEquals(metrics.descent, font.getTextMetric(1, 2), 0.01f);
		assertEquals(metrics.bottom, font.getTextMetric(1, 3), 0.01f);
		assertEquals((int) metrics.leading, font.getTextMetric(1, 4), 0f);
		assertEquals(widths[0] + widths[1] + widths[2], font.getTextMetric(1, 5), 0.01f);
		assertEquals(0f, font.getTextMetric(1, 6), 0f);
		assertEquals(0f, font.getTextMetric(7, 0), 0f);
	}

	@Test
	public void processedJobsAreDrawnAndUploadedOnce() {
		schedule("Hello", "", true, false, 1, 1, 1000, 1000, 0, 1);
		// The size is copied before processJob, because after it getTextInfo for that id returns
		// null.
		int[] size = font.getTextInfo(1).clone();
		// With an offset set, job 1 uploads through texSubImage2D at (3, 4); job 2 has no offset
		// and is uploaded whole with texImage2D.
		font.updateTextureOffset(1, 3, 4);
		font.processJob(1);
		assertNull(font.getTextInfo(1));
		schedule("Hello", "", false, false, 0, 0, 1000, 1000, 0, 2);
		font.processJob(2);
		// Drawing and uploading happen only here, in the order the jobs were processed.
		EPSFont.nativeProcessJobs();

		assertEquals(2, ShadowGLUtils.uploads.size());
		ShadowGLUtils.Upload sub = ShadowGLUtils.uploads.get(0);
		assertTrue(sub.sub);
		assertEquals(3, sub.x);
		assertEquals(4, sub.y);
		// The alpha job uploads an ALPHA_8 bitmap of the full texture size, while the non-alpha
		// job uploads ARGB_8888.
		assertEquals(Bitmap.Config.ALPHA_8, sub.bitmap.getConfig());
		assertEquals(size[4], sub.bitmap.getWidth());
		assertEquals(size[5], sub.bitmap.getHeight());
		assertTrue(inked(sub.bitmap));
		ShadowGLUtils.Upload whole = ShadowGLUtils.uploads.get(1);
		assertFalse(whole.sub);
		assertEquals(Bitmap.Config.ARGB_8888, whole.bitmap.getConfig());
		assertTrue(inked(whole.bitmap));

		// A second pass uploads nothing, so each processed job is drawn once.
		EPSFont.nativeProcessJobs();
		assertEquals(2, ShadowGLUtils.uploads.size());
	}

	private static boolean inked(Bitmap bitmap) {
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				// The unsigned shift leaves the alpha byte of the ARGB pixel, so any pixel with
				// non-zero alpha counts as ink.
				if (bitmap.getPixel(x, y) >>> 24 != 0) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void removedJobIsGone() {
		info("Hello");
		font.removeJob(1);
		assertNull(font.getTextInfo(1));
		assertEquals(0f, font.getTextMetric(1, 0), 0f);
		// After removeJob, processJob on that id has nothing to draw, so nothing is uploaded.
		font.processJob(1);
		EPSFont.nativeProcessJobs();
		assertTrue(ShadowGLUtils.uploads.isEmpty());
	}

	@Test
	public void loadedFontFileIsUsedByItsName() {
		// The first argument is the asset name and the second a file path; the font is then picked
		// by that name without ".ttf", as in the next call.
		assertTrue(font.loadFontAsset("FileMono.ttf".toCharArray(), FONT_PATH.toCharArray()));
		schedule("iiii", "FileMono", false, false, 0, 0, 1000, 1000, 0, 2);
		// In the monospaced font, narrow "iiii" comes out wider than in the default font.
		assertTrue(font.getTextInfo(2)[0] > info("iiii")[0]);

		assertFalse(font.loadFontAsset("Missing.ttf".toCharArray(), "no/such.ttf".toCharArray()));
		// A failed load returns false and does not keep the same name from loading later from a
		// good path.
		assertTrue(font.loadFontAsset("Missing.ttf".toCharArray(), FONT_PATH.toCharArray()));
	}

	@Test
	public void assetComesBeforeThePath() throws Exception {
		// The font is packed into a zip under assets/ and added to the activity's AssetManager
		// through the reflective addAssetPath, so it exists only as an asset.
		File apk = File.createTempFile("assets", ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/AssetMono.ttf"));
			zip.write(Files.readAllBytes(Paths.get(FONT_PATH)));
		}
		AssetManager assets = activity.getAssets();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		// The path does not exist, so true means the asset was read without the path being needed.
		assertTrue(font.loadFontAsset("AssetMono.ttf".toCharArray(), "no/such.ttf".toCharArray()));
	}

	@Test
	public void noActivityLoadsNoFont() throws Exception {
		// With a null activity the load fails, even though the file at FONT_PATH exists.
		font = newFontInstance(null);
		assertFalse(font.loadFontAsset("NoHost.ttf".toCharArray(), FONT_PATH.toCharArray()));
	}
}
