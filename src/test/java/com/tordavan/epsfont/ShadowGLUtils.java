/*
 * Records each texture upload that FontJob.render makes through GLUtils, which does nothing under
 * Robolectric: the kind of call, its offset and a copy of the bitmap, since render recycles it.
 */
package com.tordavan.epsfont;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLUtils.class)
public class ShadowGLUtils {

	static class Upload {
		boolean sub;
		int x, y;
		Bitmap bitmap;
	}

	static final List<Upload> uploads = new ArrayList<Upload>();

	@Implementation
	protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
		record(false, -1, -1, bitmap);
	}

	@Implementation
	protected static void texSubImage2D(int target, int level, int xoffset, int yoffset, Bitmap bitmap) {
		record(true, xoffset, yoffset, bitmap);
	}

	private static void record(boolean sub, int x, int y, Bitmap bitmap) {
		Upload upload = new Upload();
		upload.sub = sub;
		upload.x = x;
		upload.y = y;
		upload.bitmap = bitmap.copy(bitmap.getConfig(), false);
		uploads.add(upload);
	}
}
