/*
 * Queues text-to-texture jobs keyed by texture ID and runs them through one shared instance.
 * scheduleJob builds a FontJob, which measures the text at once, and stores it in jobList. Callers
 * can then read its sizes with getTextInfo or getTextMetric and set an upload offset with
 * updateTextureOffset. processJob moves the job to renderList, and processJobs draws and uploads
 * every queued job, then empties the list. The job methods all lock on jobList.
 */
package com.tordavan.epsfont;

import android.app.Activity;
import android.graphics.Typeface;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EPSFont {

	private static EPSFont fontInstance = null;
	private int[] textInfoBuf = null;
	private Map<Integer, FontJob> jobList = new HashMap<Integer, FontJob>(32);
	private List<FontJob> renderList = new ArrayList<FontJob>();
	/**
	 * Context used for asset font loading. It stays null if the Unity player class or its
	 * currentActivity field cannot be read, and then FontCache loads nothing.
	 */
	public static Activity activity;

	/**
	 * Constructor
	 */
	public EPSFont() {
		try {
			// Reads UnityPlayer.currentActivity by reflection. Each listed lookup failure is
			// caught and leaves activity as it was.
			Class<?> cls = Class
					.forName("com.unity3d.player.UnityPlayer");
			activity = (Activity) cls.getField("currentActivity").get(null);
		} catch (ClassNotFoundException e) {
			// Ignore
		} catch (IllegalArgumentException e) {
			// Ignore
		} catch (IllegalAccessException e) {
			// Ignore
		} catch (NoSuchFieldException e) {
			// Ignore
		}
	}

	// ------------------------------------------------------------------
	// Access the EPSFont static instance.
	// ------------------------------------------------------------------
	public synchronized static EPSFont getFontInstance() {
		if (fontInstance == null) {
			fontInstance = new EPSFont();
		}
		return fontInstance;
	}

	public void scheduleJob(byte[] text, char[] fontName, int fontSize,
			boolean isAlphaTexture, boolean isBlackOnWhite, boolean isBold,
			boolean isItalic, boolean useGlyphSize, float outlineWidth,
			float dropShadowHeight, int alignment, int maxWidthPixels,
			int maxHeightPixels, int textureAlign, int textureID) {
		FontJob fontJob = new FontJob(new String(text, Charset.forName("UTF-8")), new String(
				fontName), fontSize, isAlphaTexture, isBlackOnWhite,
				isBold, isItalic, useGlyphSize, outlineWidth,
				dropShadowHeight, alignment, maxWidthPixels, maxHeightPixels,
				textureAlign, textureID);

		synchronized (jobList) {
			// put replaces any earlier job with the same texture ID, so only the latest request
			// per texture is kept.
			this.jobList.put(textureID, fontJob);
		}
	}

	public void processJob(int textureID) {
		synchronized (jobList) {
			FontJob fontJob = this.jobList.get(textureID);
			if (fontJob != null) {
				// Once a job moves to renderList it is no longer found by getTextInfo,
				// getTextMetric or updateTextureOffset, so those calls must come before
				// processJob.
				this.jobList.remove(textureID);
				this.renderList.add(fontJob);
			}
		}
	}

	public void removeJob(int textureID) {
		synchronized (jobList) {
			this.jobList.remove(textureID);
		}
	}

	public void processJobs() {
		synchronized (jobList) {
			if (!this.renderList.isEmpty()) {
				Iterator<FontJob> jobIterator = this.renderList.iterator();
				while (jobIterator.hasNext()) {
					FontJob fontJob = jobIterator.next();
					// render issues GL calls, so this must run on the thread where the texture's
					// GL context is current.
					fontJob.render();
				}
				this.renderList.clear();
			}
		}
	}

	public static void nativeProcessJobs() {
		// Static entry point that runs processJobs on the shared instance.
		getFontInstance().processJobs();
	}

	public void updateTextureOffset(int textureID, int textureOffsetX,
			int textureOffsetY) {
		synchronized (jobList) {
			FontJob fontJob = this.jobList.get(textureID);
			if (fontJob != null) {
				fontJob.setTextureOffset(textureOffsetX, textureOffsetY);
			}
		}
	}

	public int[] getTextInfo(int textureID) {
		synchronized (jobList) {
			FontJob fontJob = this.jobList.get(textureID);
			if (fontJob != null) {
				// One six-int buffer is reused by every call, so each call overwrites the array
				// returned by the previous one.
				if (this.textInfoBuf == null) {
					this.textInfoBuf = new int[6];
				}
				this.textInfoBuf[0] = fontJob.textInfo.textWidth;
				this.textInfoBuf[1] = fontJob.textInfo.textHeight;
				this.textInfoBuf[2] = fontJob.textInfo.textXOffset;
				this.textInfoBuf[3] = fontJob.textInfo.textYOffset;
				this.textInfoBuf[4] = fontJob.textInfo.textureWidth;
				this.textInfoBuf[5] = fontJob.textInfo.textureHeight;
				return this.textInfoBuf;
			} else {
				return null;
			}
		}
	}

	public float getTextMetric(int textureID, int metric) {
		synchronized (jobList) {
			FontJob fontJob = this.jobList.get(textureID);
			if (fontJob != null) {
				return fontJob.getTextMetric(metric);
			} else {
				return 0.0f;
			}
		}
	}

	public boolean loadFontAsset(char[] fontName, char[] fontAssetPath) {
		boolean result = false;
		Typeface face = FontCache.get(new String(fontName), new String(
				fontAssetPath), activity);
		// FontCache returns null when activity is null or when no source yields a typeface.
		if (face != null) {
			result = true;
		}
		return result;
	}
}
