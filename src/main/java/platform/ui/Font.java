package platform.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A text font in the manner of J2ME: a style and a size code, measured in pixels.
 */
public final class Font {
    /** Paint holding the typeface and the text size; its colour is set by the Canvas that draws. */
    public final Paint paint;
    /** Pixels from the top of a line to the baseline. */
    private final int ascent;
    /** Pixels from the baseline to the bottom of a line. */
    private final int descent;

    private Font(Paint paint, int ascent, int descent) {
        this.paint = paint;
        this.ascent = ascent;
        this.descent = descent;
    }

    /**
     * Style 0 is plain and 1 bold. Size 0 is medium (18 px), 8 small (14 px), 16 large (24 px);
     * any other value is the text size in pixels.
     */
    public static Font create(int style, int size) {
        int pixels;
        switch (size) {
            case 0:
                pixels = 18;
                break;
            case 8:
                pixels = 14;
                break;
            case 16:
                pixels = 24;
                break;
            default:
                pixels = size;
                break;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface((style & 1) != 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextSize(pixels);
        paint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int ascent = -metrics.ascent;
        int descent = metrics.descent;
        if (ascent + descent <= 0) {
            // No font engine to measure with (as on a desktop stand-in): use the usual
            // proportions of the default typeface.
            ascent = Math.round(pixels * 0.93f);
            descent = Math.round(pixels * 0.24f);
        }
        return new Font(paint, ascent, descent);
    }

    public int getHeight() {
        return ascent + descent;
    }

    public int getBaseline() {
        return ascent;
    }

    public int stringWidth(String text) {
        return (int) Math.ceil(paint.measureText(text));
    }

    public int charWidth(char ch) {
        return (int) Math.ceil(paint.measureText(new char[]{ch}, 0, 1));
    }
}
