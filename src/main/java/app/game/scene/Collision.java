package app.game.scene;

import platform.ui.Canvas;
import platform.ui.Font;
import platform.ui.Image;

import java.util.ArrayList;
import java.util.Random;

/**
 * Small shared helpers: image loading, hit tests, digit strips, outlined and wrapped text,
 * translucent fills and random numbers.
 */
public final class Collision {
    /** Glyph order in a digit strip image. */
    private static final String DIGITS = "0123456789/";

    private Collision() {
    }

    /** Loads the asset name + ".png"; a missing file throws. */
    public static Image loadImage(String name) {
        return Image.load(name + ".png");
    }

    /** Whether the point lies in the rectangle {x, y, width, height}. */
    public static boolean touched(short[] rect, int x, int y) {
        return x >= rect[0] && x < rect[0] + rect[2] && y >= rect[1] && y < rect[1] + rect[3];
    }

    /** touched(rect, x, y) with the point first. */
    public static boolean clicked(int x, int y, short[] rect) {
        return touched(rect, x, y);
    }

    /** Whether two edge rectangles {left, top, right, bottom} overlap or touch. */
    public static boolean intersects(short[] a, short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /**
     * Draws text with the glyphs of a strip image holding "0123456789/" side by side. spec is
     * {x, y, glyphWidth, glyphHeight}; glyphs go left to right from x, y.
     */
    public static void drawDigits(Canvas g, Image strip, String text, short[] spec) {
        drawDigits(g, strip, text, spec[0], spec[1], spec[2], spec[3]);
    }

    public static void drawDigits(Canvas g, Image strip, String text, int[] spec) {
        drawDigits(g, strip, text, spec[0], spec[1], spec[2], spec[3]);
    }

    private static void drawDigits(Canvas g, Image strip, String text, int x, int y, int glyphW, int glyphH) {
        for (int i = 0; i < text.length(); i++) {
            int glyph = DIGITS.indexOf(text.charAt(i));
            if (glyph >= 0) {
                g.drawRegion(strip, glyph * glyphW, 0, glyphW, glyphH, 0, x + i * glyphW, y, 20);
            }
        }
    }

    /** Text in the current font with a one-pixel outline around it. */
    public static void drawOutlinedText(Canvas g, String text, int x, int y, int anchor, int color, int outline) {
        g.setColor(outline);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    g.drawString(text, x + dx, y + dy, anchor);
                }
            }
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Fills a rectangle with a colour whose top byte is its alpha. The clip is set to the
     * rectangle first, so a narrow clip left by earlier drawing does not cut the fill short.
     */
    public static void fillAlphaRect(Canvas g, int x, int y, int width, int height, int argb) {
        g.setClip(x, y, width, height);
        g.fillArgb(x, y, width, height, argb);
    }

    /** Splits text into lines no wider than width in the given font; '&' forces a break. */
    public static String[] wrapText(String text, Font font, int width) {
        ArrayList<String> lines = new ArrayList<String>();
        StringBuilder line = new StringBuilder();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '&') {
                lines.add(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int charWidth = font.charWidth(ch);
            if (lineWidth + charWidth > width && line.length() > 0) {
                lines.add(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(ch);
            lineWidth += charWidth;
        }
        if (line.length() > 0 || lines.isEmpty()) {
            lines.add(line.toString());
        }
        return lines.toArray(new String[lines.size()]);
    }

    /** A random number from 0 to n, both included, from GameView.random. */
    public static int randomInt(int n) {
        if (GameView.random == null) {
            GameView.random = new Random();
        }
        return GameView.random.nextInt(n + 1);
    }
}
