/*
 * Draws J2ME-style onto a wrapped android.graphics.Canvas, turning anchored positions into
 * top-left corners through alignX and alignY for images, text and regions. One 24-bit colour is
 * kept and given full alpha in the fill and text paints, while lines and fillArgb bring their own
 * alpha. setClip first returns the wrapped canvas to the save count seen at construction, so each
 * clip replaces the previous one. drawRegion builds an affine matrix in reused fields and applies
 * it inside its own save and restore.
 */
package platform.ui;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * J2ME-style drawing over an android.graphics.Canvas. Anchors: HCENTER 1, VCENTER 2, LEFT 4,
 * RIGHT 8, TOP 16, BOTTOM 32, BASELINE 64 (text only); 0 means TOP|LEFT.
 */
public final class Canvas {
    private static final int HCENTER = 1;
    private static final int VCENTER = 2;
    private static final int RIGHT = 8;
    private static final int BOTTOM = 32;
    private static final int BASELINE = 64;

    /**
     * Made by the first Canvas constructed and shared by every later one.
     */
    private static Font defaultFont;

    private final android.graphics.Canvas canvas;
    /** Save count of the wrapped canvas before any clip of ours; setClip returns to it. */
    private final int baseSave;
    private final Paint fillPaint = new Paint();
    private final Paint textPaint = new Paint();
    /**
     * Anti-aliased with round caps; drawLine sets its alpha and width on each call.
     */
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint argbPaint = new Paint();
    /**
     * CLEAR mode turns the covered pixels fully transparent instead of painting over them.
     */
    private final Paint clearPaint = new Paint();
    private final Rect source = new Rect();
    private final Rect target = new Rect();
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    /**
     * Only the low 24 bits; each paint adds its own alpha.
     */
    private int color;
    private Font font;

    public Canvas(android.graphics.Canvas canvas) {
        this.canvas = canvas;
        this.baseSave = canvas.getSaveCount();
        fillPaint.setStyle(Paint.Style.FILL);
        argbPaint.setStyle(Paint.Style.FILL);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        if (defaultFont == null) {
            defaultFont = Font.create(0, 0);
        }
        setFont(defaultFont);
        setColor(0);
    }

    /** Sets an opaque colour; the top byte of rgb is ignored. */
    public void setColor(int rgb) {
        // For example 0x80FF0000 keeps 0xFF0000, and the fill and text paints get 0xFFFF0000.
        color = rgb & 0xFFFFFF;
        fillPaint.setColor(0xFF000000 | color);
        textPaint.setColor(0xFF000000 | color);
    }

    public int getColor() {
        return color;
    }

    public void setFont(Font font) {
        this.font = font;
        // set copies everything from the font's paint, its colour included, so the current colour
        // has to be put back afterwards.
        textPaint.set(font.paint);
        textPaint.setColor(0xFF000000 | color);
    }

    public Font getFont() {
        return font;
    }

    /** Replaces the clip; a width or height of zero or less leaves nothing drawable. */
    public void setClip(int x, int y, int width, int height) {
        // Android clips only ever narrow, so the previous clip is popped first; without this two
        // calls would leave their intersection.
        canvas.restoreToCount(baseSave);
        canvas.save();
        if (width <= 0 || height <= 0) {
            // An empty rectangle rejects every later draw.
            canvas.clipRect(0, 0, 0, 0);
        } else {
            canvas.clipRect(x, y, x + width, y + height);
        }
    }

    public void fillRect(int x, int y, int width, int height) {
        if (width > 0 && height > 0) {
            canvas.drawRect(x, y, x + width, y + height, fillPaint);
        }
    }

    /** Fills with a colour that carries its own alpha in the top byte. */
    public void fillArgb(int x, int y, int width, int height, int argb) {
        if (width > 0 && height > 0) {
            argbPaint.setColor(argb);
            canvas.drawRect(x, y, x + width, y + height, argbPaint);
        }
    }

    /** Makes the rectangle fully transparent. */
    public void clear(int x, int y, int width, int height) {
        if (width > 0 && height > 0) {
            canvas.drawRect(x, y, x + width, y + height, clearPaint);
        }
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        // An image has no baseline, so a BASELINE bit falls through alignY and acts as TOP.
        canvas.drawBitmap(image.bitmap, alignX(x, image.getWidth(), anchor), alignY(y, image.getHeight(), anchor), null);
    }

    public void drawString(String text, int x, int y, int anchor) {
        int left = alignX(x, font.stringWidth(text), anchor);
        int baseline;
        // drawText takes a baseline, so each anchor is turned into one. With ascent 17, descent 4
        // (height 21) and y 100: BOTTOM gives 96, VCENTER 107, TOP 117. BASELINE is tested first,
        // so it wins over BOTTOM or VCENTER set with it.
        if ((anchor & BASELINE) != 0) {
            baseline = y;
        } else if ((anchor & BOTTOM) != 0) {
            baseline = y - font.getHeight() + font.getBaseline();
        } else if ((anchor & VCENTER) != 0) {
            baseline = y - font.getHeight() / 2 + font.getBaseline();
        } else {
            baseline = y + font.getBaseline();
        }
        canvas.drawText(text, left, baseline, textPaint);
    }

    /** Draws one character with its top-left corner at x, y. */
    public void drawChar(char ch, int x, int y) {
        // The baseline lies the font's ascent below y, which puts the glyph's top at y.
        canvas.drawText(new char[]{ch}, 0, 1, x, y + font.getBaseline(), textPaint);
    }

    /**
     * A line of the given width with round ends, in the current colour. Style 0..3 sets the
     * alpha to 63, 127, 191 or 255.
     */
    public void drawLine(int x1, int y1, int x2, int y2, float width, byte style) {
        // For example style 1 gives 2 * 64 - 1 = 127; color has no top byte, so the alpha fills
        // it.
        int alpha = (style + 1) * 64 - 1;
        linePaint.setColor(alpha << 24 | color);
        linePaint.setStrokeWidth(width);
        canvas.drawLine(x1, y1, x2, y2, linePaint);
    }

    /**
     * Draws the region (srcX, srcY, width, height) of an image turned by a J2ME transform:
     * 0 none, 1 mirror+rot180, 2 mirror, 3 rot180, 4 mirror+rot270, 5 rot90, 6 rot270,
     * 7 mirror+rot90. The anchor applies to the turned region.
     */
    public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        // Transforms 4 to 7 turn the region a quarter, so its output box swaps width and height.
        boolean turned = transform >= 4;
        int outW = turned ? height : width;
        int outH = turned ? width : height;
        // The matrix maps a point (u, v) of the region box to (a*u + b*v + c, d*u + e*v + f). For
        // rot90 (case 5) that is (height - v, u): the corner (0, height) goes to (0, 0) and
        // (width, 0) to (height, width), a box height wide and width tall.
        float a = 1;
        float b = 0;
        float c = 0;
        float d = 0;
        float e = 1;
        float f = 0;
        switch (transform) {
            case 1:
                e = -1;
                f = height;
                break;
            case 2:
                a = -1;
                c = width;
                break;
            case 3:
                a = -1;
                c = width;
                e = -1;
                f = height;
                break;
            case 4:
                a = 0;
                b = 1;
                d = 1;
                e = 0;
                break;
            case 5:
                a = 0;
                b = -1;
                c = height;
                d = 1;
                e = 0;
                break;
            case 6:
                a = 0;
                b = 1;
                d = -1;
                e = 0;
                f = width;
                break;
            case 7:
                a = 0;
                b = -1;
                c = height;
                d = -1;
                e = 0;
                f = width;
                break;
            default:
                break;
        }
        // setValues reads row by row: scale x, skew x, translate x, skew y, scale y, translate y,
        // then the perspective row kept at 0, 0, 1.
        values[0] = a;
        values[1] = b;
        values[2] = c;
        values[3] = d;
        values[4] = e;
        values[5] = f;
        values[6] = 0;
        values[7] = 0;
        values[8] = 1;
        matrix.setValues(values);
        source.set(srcX, srcY, srcX + width, srcY + height);
        // The region is drawn at the local origin at its own size, and the matrix then moves it
        // into the output box.
        target.set(0, 0, width, height);
        // The translate acts after the matrix, moving the output box to the anchored corner;
        // restoring to this save undoes both but keeps the clip from setClip.
        int save = canvas.save();
        canvas.translate(alignX(x, outW, anchor), alignY(y, outH, anchor));
        canvas.concat(matrix);
        canvas.drawBitmap(image.bitmap, source, target, null);
        canvas.restoreToCount(save);
    }

    /**
     * HCENTER is checked before RIGHT, and LEFT needs no change. For width 31 and x 100, HCENTER
     * gives 85 and RIGHT 69.
     */
    private static int alignX(int x, int width, int anchor) {
        if ((anchor & HCENTER) != 0) {
            return x - width / 2;
        }
        if ((anchor & RIGHT) != 0) {
            return x - width;
        }
        return x;
    }

    /**
     * VCENTER is checked before BOTTOM; TOP, BASELINE and 0 leave y unchanged.
     */
    private static int alignY(int y, int height, int anchor) {
        if ((anchor & VCENTER) != 0) {
            return y - height / 2;
        }
        if ((anchor & BOTTOM) != 0) {
            return y - height;
        }
        return y;
    }
}
