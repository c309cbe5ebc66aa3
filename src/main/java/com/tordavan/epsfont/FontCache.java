/*
 * Loads Typefaces from app assets, or else from a file path, and keeps them in a static table
 * keyed by file name so each font is created once per name.
 */
package com.tordavan.epsfont;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {
    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    public static Typeface get(String name, String path, Context context) {
        if (context == null) {
            return null;
        } else {
            // Cache key is the file name without directories.
            String[] fileNameSegments = name.split("[\\\\|/]");
            // Example: "fonts/Title.ttf" gives the key "Title.ttf". Two paths ending in the same
            // name share one entry.
            String fileName = fileNameSegments[(fileNameSegments.length - 1)];
            Typeface tf = fontCache.get(fileName);
            if (tf == null) {
                try {
                    tf = Typeface.createFromAsset(context.getAssets(), name);
                } catch (Exception e) {
                    tf = null;
                }

                if (tf == null) {
                    try {
                        tf = Typeface.createFromFile(path);
                    } catch (Exception e) {
                        // A failed file load returns null without caching anything, so the next
                        // call tries both sources again.
                        return null;
                    }
                }

                fontCache.put(fileName, tf);
            }

            return tf;
        }
    }
}
