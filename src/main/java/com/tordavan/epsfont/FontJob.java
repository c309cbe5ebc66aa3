/*
 * Measures one piece of text and later draws it into an OpenGL texture. The constructor stores the
 * request and calls prepare. prepare picks a typeface, sets up a TextPaint for outline and shadow,
 * builds a StaticLayout and fills textInfo with the text size, glyph offsets and texture size.
 * render must follow on a thread with the GL context current. It draws the layout into a bitmap of
 * the texture size, can convert it to an 8-bit alpha bitmap, and uploads it to textureID, as a
 * sub-image when an offset was set.
 */
package com.tordavan.epsfont;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES10;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class FontJob {

    /**
     * Pixel sizes set by prepare. EPSFont.getTextInfo copies them out in field order.
     */
    class TextInfo {
        public int textWidth;
        public int textHeight;
        
        public int textXOffset;
        public int textYOffset;

        public int textureWidth;
        public int textureHeight;
    }

    /**
     * Metric codes accepted by getTextMetric. Any other code yields 0.
     */
    static class TextMetrics {
        private static final int HEIGHT = 0;
        private static final int ASCENT = 1;
        private static final int DESCENT = 2;
        private static final int INTERNALLEADING = 3;
        private static final int EXTERNALLEADING = 4;
        private static final int ADVANCEX = 5;
    }

    private String text;
    /**
     * Public so EPSFont can read the measured sizes.
     */
    public TextInfo textInfo;
    private TextPaint paint;
    private StaticLayout layout;
    private String fontName;
    private int fontSize;
    private boolean isBold;
    private boolean isItalic;
    private boolean isAlphaTexture;
    private boolean isBlackOnWhite;
    private int alignment;
    private int maxWidthPixels;
    private int maxHeightPixels;
    private int textureID;
    private int textureAlign;
    private boolean isRTL;
    private float outlineWidth;
    private boolean isOutlined;
    private float dropShadowHeight;
    private boolean isDropShadow;
    private int textureOffsetX;
    private int textureOffsetY;

    private boolean useGlyphSize;

    public FontJob(String text, String fontName, int fontSize, boolean isAlphaTexture, boolean isBlackOnWhite,
                   boolean isBold, boolean isItalic, boolean useGlyphSize, float outlineWidth, float dropShadowHeight,
                   int alignment, int maxWidthPixels, int maxHeightPixels, int textureAlign, int textureID)
    {
        // Initialize job data.
        this.text = text;
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.isBold = isBold;
        this.isItalic = isItalic;
        this.isAlphaTexture = isAlphaTexture;
        this.isBlackOnWhite = isBlackOnWhite;
        this.alignment = alignment;
        this.maxWidthPixels = maxWidthPixels;
        this.maxHeightPixels = maxHeightPixels;
        this.textureID = textureID;
        this.textureAlign = textureAlign;
        this.useGlyphSize = useGlyphSize;
        // -1 means no offset was set. render then uploads the whole texture instead of a
        // sub-image.
        this.textureOffsetX = -1;
        this.textureOffsetY = -1;
        this.isRTL = IsRTL(this.text);

        this.outlineWidth = outlineWidth;
        // Any nonzero width, including a negative one, turns the outline on. The shadow flag uses
        // the same test.
        this.isOutlined = outlineWidth != 0.0f;

        this.dropShadowHeight = dropShadowHeight;
        this.isDropShadow = dropShadowHeight != 0;

        this.textInfo = new TextInfo();
        this.textInfo.textXOffset = 0;
        this.textInfo.textYOffset = 0;

        // Get desired text width, height, and texture size.
        prepare();
    }

    public void setTextureOffset(int textureOffsetX, int textureOffsetY) {
        this.textureOffsetX = textureOffsetX;
        this.textureOffsetY = textureOffsetY;
    }

    /**
     * Reads the metrics of the paint built in prepare, so results follow its typeface and size.
     * Android reports ascent as negative above the baseline, hence the negations: ascent -18 and
     * descent 5 give a HEIGHT of 23.
     */
    public float getTextMetric(int metric)
    {
        FontMetrics metrics = this.paint.getFontMetrics();
        float result = 0.0f;

        switch (metric)
        {
        case TextMetrics.HEIGHT:
                result = (-metrics.ascent + metrics.descent);
                break;
        case TextMetrics.ASCENT:
                result = (-metrics.ascent);
                break;
        case TextMetrics.DESCENT:
                result = (metrics.descent);
                break;
        case TextMetrics.INTERNALLEADING:
                // This metric returns the font's bottom value, the extent below the baseline.
                result = (metrics.bottom );
                break;
        case TextMetrics.EXTERNALLEADING:
                // Leading is truncated to a whole number here, unlike the other metrics.
                result = ((int)metrics.leading);
                break;
        case TextMetrics.ADVANCEX:
                {
                // Sum of the widths of each individual character.
                float[] widths = new float[this.text.length()];
                int length = this.paint.getTextWidths(this.text, widths);
                for (int i = 0; i < length; i++) {
                    result += widths[i];
                }
                    break;
                }
            default:
                    result = 0.0f;
                    break;
            }
            return result;
    }
    /**
     * Builds the style from the bold and italic flags; both set give BOLD_ITALIC. It then tries a
     * bundled asset named fontName plus .ttf, then a system family of that name, then the default
     * typeface for the style. An empty fontName goes straight to the default.
     */
    private Typeface getCachedTypeface() {
        Typeface tf = null;
        int style = Typeface.NORMAL;

        if (this.isBold) {
            style |= Typeface.BOLD;
        }
        if (this.isItalic) {
            style |= Typeface.ITALIC;
        }

        if (this.fontName.length() > 0) {
            // The file path is empty, so this relies on the asset lookup.
            tf = FontCache.get(this.fontName + ".ttf", "", EPSFont.activity);
            if (tf != null && style != Typeface.NORMAL) {
                // Typeface.create returns a derived face, so the cached entry itself stays
                // unstyled.
                tf = Typeface.create(tf, style);
            }

            if (tf == null) {
                tf = Typeface.create(this.fontName, style);
            }
        }

        if (tf == null) {
            tf = Typeface.defaultFromStyle(style);
        }

        return tf;
    }

    /**
     * When the field textureAlign is above 1, the result is rounded up to a multiple of align. For
     * example, 13 with align 4 gives (13+3)/4*4 = 16. A negative align rounds up to a power
     * of two. Otherwise the dimension is kept.
     */
    private int calculateTextureSize(int dimension, int align) {
        int result = 1;
        if (this.textureAlign > 1) {
            result = (dimension + align - 1) / align * align;
        } else if (align < 0) {
            // Round up to the next power of two.
            dimension--;
            dimension |= dimension >> 1;
            dimension |= dimension >> 2;
            dimension |= dimension >> 4;
            dimension |= dimension >> 8;
            dimension |= dimension >> 16;
            dimension++;
            if (dimension > 0) {
                result = dimension;
            }
        } else {
            result = dimension;
        }
        
        return result;
    }

    // Checks whether a String contains RTL characters
    private boolean IsRTL(String s) {
        // Tests one UTF-16 char at a time and returns on the first one with any right-to-left
        // directionality. render uses the answer to pick the horizontal shift.
        for (int i = 0; i < s.length(); i++) {
            int directionality = Character.getDirectionality(s.charAt(i));
            if ( directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                 directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
                 directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
                 directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE
                ) {
                return true;
            }
        }

        return false;
    }

    private void prepare() {
        // Runs once from the constructor. Every later size query and every render depends on the
        // paint, layout and textInfo set here.
        this.paint = new TextPaint();
        Typeface tf = this.getCachedTypeface();
        if (tf != null) {
            this.paint.setTypeface(tf);
        }

        // A size of 0 or less keeps TextPaint's default text size.
        if (this.fontSize > 0) {
            this.paint.setTextSize(this.fontSize);
        }
        this.paint.setAntiAlias(true);
        this.paint.setAlpha(255);

        // Set up dropshadow
        if (this.isDropShadow) {
            // The shadow is offset straight down by dropShadowHeight, in mid grey, with an almost
            // zero blur radius.
            this.paint.setShadowLayer(
                            0.01f, 
                            0.0f, 
                            this.dropShadowHeight, 
                            Color.argb(255, 127, 127, 127));
        }

        // Set up outline.
        if (this.isOutlined) {
            this.paint.setStyle(Style.STROKE);
            // A stroke is centred on the glyph edge, so doubling the width makes it reach
            // outlineWidth beyond the fill.
            this.paint.setStrokeWidth(this.outlineWidth * 2.0f);
            this.paint.setStrokeJoin(Join.ROUND);
        }

        // Get desired width
        float desiredWidth = Layout.getDesiredWidth(this.text, this.paint);
        this.textInfo.textWidth = (int)Math.ceil(desiredWidth);
        Alignment layoutAlignment = Alignment.ALIGN_NORMAL;

        // Set alignment.
        if (this.alignment == 1) {
            layoutAlignment = Alignment.ALIGN_CENTER;
        } else if (this.alignment == 2) {
            layoutAlignment = Alignment.ALIGN_OPPOSITE;
        }

        // The outline adds outlineWidth on each side. The sum is clamped to maxWidthPixels and
        // then forced to at least 1, so a maximum of 0 still yields 1.
        this.textInfo.textWidth += (this.outlineWidth * 2.0f);
        if (this.textInfo.textWidth > this.maxWidthPixels) {
            this.textInfo.textWidth = this.maxWidthPixels;
        }

        if (this.textInfo.textWidth <= 0) {
            this.textInfo.textWidth = 1;
        }

        // The layout wraps at the clamped width, so text wider than maxWidthPixels flows onto more
        // lines. Multiplier 1 and extra 0 keep the default line spacing.
        this.layout = new StaticLayout(this.text, this.paint, this.textInfo.textWidth, layoutAlignment, 1.0F, 0.0F, false);

        if (useGlyphSize) {
            // Glyph mode sizes the texture to the ink bounds of the text measured as one line.
            // textYOffset is the first baseline plus bounds.top, which is negative above the
            // baseline, so it gives the distance from the layout top to the highest ink.
            // textXOffset is the left bearing. This width is not clamped to maxWidthPixels.
            Rect bounds = new Rect(0, 0, 0, 0);
            this.paint.getTextBounds(this.text, 0, this.text.length(), bounds);
            this.textInfo.textHeight = (int) Math.ceil(bounds.bottom - bounds.top);
            this.textInfo.textYOffset = (int)Math.ceil(bounds.top + layout.getLineBaseline(0));
            this.textInfo.textXOffset = (int)Math.floor(bounds.left);
            this.textInfo.textWidth = (int)Math.ceil(bounds.right - bounds.left);

            this.textInfo.textWidth += (this.outlineWidth * 2.0f);
        } else {
            // Layout mode uses the full height of all wrapped lines.
            this.textInfo.textHeight = (int) Math.ceil(this.layout.getHeight());
            this.textInfo.textYOffset = 0;
        }

        // Shadow and both outline sides are added before clamping. Height 20 with outline 2 and
        // shadow 3 gives 20 + (int)(3 + 4) = 27.
        this.textInfo.textHeight += (int) (this.dropShadowHeight + this.outlineWidth * 2.0f);
        if (this.textInfo.textHeight > this.maxHeightPixels) {
            this.textInfo.textHeight = this.maxHeightPixels;
        }

        if (this.textInfo.textHeight <= 0) {
            this.textInfo.textHeight = 1;
        }

        if (useGlyphSize) {
            // With align 1 either branch returns the dimension unchanged, so the texture is the
            // text size plus one pixel in each direction.
            this.textInfo.textureWidth = calculateTextureSize(this.textInfo.textWidth + 1, 1);
            this.textInfo.textureHeight = calculateTextureSize(this.textInfo.textHeight + 1, 1);
        } else {
            // Layout mode applies textureAlign: above 1 rounds up to a multiple, negative rounds
            // up to a power of two, and 0 or 1 keeps the exact size.
            this.textInfo.textureWidth = calculateTextureSize(this.textInfo.textWidth, this.textureAlign);
            this.textInfo.textureHeight = calculateTextureSize(this.textInfo.textHeight, this.textureAlign);
        }
    }

    public void render() {
        // Create bitmap.
        Bitmap bitmap = Bitmap.createBitmap(this.textInfo.textureWidth, this.textInfo.textureHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The translation moves the glyph offsets to the bitmap origin and shifts by the outline
        // width. Right-to-left text shifts left by outlineWidth instead of right. The -0.5 adds a
        // half-pixel horizontal nudge.
        if (isRTL)
           canvas.translate(-this.textInfo.textXOffset-this.outlineWidth-0.5f, -this.textInfo.textYOffset + this.outlineWidth);
        else
           canvas.translate(-this.textInfo.textXOffset + this.outlineWidth - 0.5f, -this.textInfo.textYOffset + this.outlineWidth);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setLinearText(true);

        // Draw the outline and/or drop shadow.
        if (this.isOutlined) {
            // The outline pass strokes in grey, then switches to FILL so the second draw paints
            // solid glyphs over the inner half of the stroke. The shadow layer set in prepare
            // applies to both passes.
            this.paint.setStyle(Style.STROKE);
            this.paint.setStrokeWidth(this.outlineWidth * 2.0f);
            this.paint.setStrokeJoin(Join.ROUND);
            this.paint.setARGB(255, 127, 127, 127);
            this.layout.draw(canvas);
            this.paint.setStyle(Style.FILL);
        }

        // Draw the text itself.
        if (this.isBlackOnWhite) {
            this.paint.setARGB(255, 0, 0, 0);
        } else {
            this.paint.setARGB(255, 255, 255, 255);
        }
        this.layout.draw(canvas);

        // If we want an alpha texture, convert bitmap to grey + alpha format.
        Bitmap textureBmp;                
        if (this.isAlphaTexture) {
            // Each pixel becomes one byte. The sum is a quarter of bits 16-23, half of bits 8-15
            // and a quarter of bits 0-7, times the top byte, shifted right by 8. An opaque white
            // pixel gives 63 + 127 + 63 = 253, then 253 * 255 >> 8 = 251. Pixels whose top byte is
            // zero give 0.
            int[] pixels = new int[this.textInfo.textureWidth * this.textInfo.textureHeight];
            bitmap.copyPixelsToBuffer(IntBuffer.wrap(pixels));

            byte[] alphaPixels = new byte[pixels.length];
            ByteBuffer alphaBuf = ByteBuffer.wrap(alphaPixels);

            int pixel, alpha;
            if (this.isBlackOnWhite) {
                // Inverted approximate luminance, scaled by alpha.
                for (int i = 0; i < pixels.length; i++) {
                    pixel = pixels[i];
                    alpha = (pixel & 0xFF000000) >>> 24;
                    if (alpha != 0) {
                        // Subtracting from 255 makes dark ink high. An opaque pixel whose lower
                        // three bytes are 0 gives 255 * 255 >> 8 = 254.
                        alphaPixels[i] = (byte) ((255
                                        - (((pixel & 0x00FF0000) >> 18)
                                            + ((pixel & 0x0000FF00) >> 9)
                                            + ((pixel & 0x000000FF) >> 2)))
                                        * alpha
                                        >> 8);
                    } else {
                        alphaPixels[i] = 0;
                    }
                }
            } else {
                // Approximate luminance, scaled by alpha.
                for (int i = 0; i < pixels.length; i++) {
                    pixel = pixels[i];
                    alpha = (pixel & 0xFF000000) >>> 24;
                    if (alpha != 0) {
                        alphaPixels[i] = (byte) ((((pixel & 0x00FF0000) >> 18)
                                        + ((pixel & 0x0000FF00) >> 9)
                                        + ((pixel & 0x000000FF) >> 2))
                                        * alpha
                                        >> 8);
                    } else {
                        alphaPixels[i] = 0;
                    }
                }
            }

            // alphaBuf is still at position 0 because the loop wrote to the backing array.
            // copyPixelsFromBuffer therefore reads from the start, one byte per pixel.
            textureBmp = Bitmap.createBitmap(this.textInfo.textureWidth, this.textInfo.textureHeight, Bitmap.Config.ALPHA_8);
            textureBmp.setHasAlpha(true);
            textureBmp.copyPixelsFromBuffer(alphaBuf);
        } else {
            textureBmp = bitmap;
        }

        // Set up texture for upload.
        GLES10.glBindTexture(GL10.GL_TEXTURE_2D, this.textureID);
        // An unpack alignment of 1 lets ALPHA_8 rows of any byte width upload without row padding.
        GLES10.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
        GLES10.glTexParameterf(GL10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_MIN_FILTER, 
                        GL10.GL_LINEAR);
        GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, 
                        GL10.GL_TEXTURE_MAG_FILTER, 
                        GL10.GL_LINEAR);

        GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, 
                        GL10.GL_TEXTURE_WRAP_S, 
                        GL10.GL_CLAMP_TO_EDGE);
        GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, 
                        GL10.GL_TEXTURE_WRAP_T, 
                        GL10.GL_CLAMP_TO_EDGE);
        // Only the X offset is tested. A sub-image update needs the texture to already hold
        // storage that covers the offset plus the bitmap size. The full-image path allocates that
        // storage from the bitmap.
        if (this.textureOffsetX >= 0) {
            GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, this.textureOffsetX, this.textureOffsetY, textureBmp);
        } else {
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureBmp, 0);
        }

        // Finish up.
        bitmap.recycle();
        // GL has copied the pixels by now, so the bitmaps can be freed. Without alpha conversion,
        // textureBmp is the same object as bitmap and is not recycled a second time.
        if (textureBmp != bitmap) {
            textureBmp.recycle();
        }

    }
}
