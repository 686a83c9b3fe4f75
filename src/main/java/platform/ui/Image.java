package platform.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import platform.io.ResourceStreams;

import java.io.IOException;
import java.io.InputStream;

/**
 * A picture held in an Android Bitmap.
 */
public final class Image {
    public final Bitmap bitmap;

    private Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** A new transparent image that can be drawn into through getGraphics(). */
    public static Image create(int width, int height) {
        return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /**
     * Decodes an asset, given by its full path inside the assets folder including the
     * extension. A missing or undecodable file throws a RuntimeException naming it.
     */
    public static Image load(String assetPath) {
        InputStream in = ResourceStreams.open(assetPath);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) {
                throw new RuntimeException("cannot decode image: " + assetPath);
            }
            return new Image(bitmap);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A new Canvas drawing into this image (only images made by create() can be drawn into). */
    public Canvas getGraphics() {
        return new Canvas(new android.graphics.Canvas(bitmap));
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /** Frees the pixels; the image must not be drawn afterwards. */
    public void dispose() {
        bitmap.recycle();
    }
}
