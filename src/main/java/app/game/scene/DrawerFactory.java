package app.game.scene;

import com.game.graphics.TileDrawer;

import platform.ui.Canvas;
import platform.ui.Image;

/**
 * Makes the TileDrawer that sprites and tiles are blitted through.
 */
public final class DrawerFactory {

    private DrawerFactory() {
    }

    /** A drawer that copies the region untransformed or turned by a J2ME transform, top-left anchored. */
    public static TileDrawer create() {
        return new TileDrawer() {
            @Override
            public void drawImage(Canvas canvas, Image image, int srcX, int srcY, int width, int height, int x, int y, int transform) {
                canvas.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
            }
        };
    }
}
