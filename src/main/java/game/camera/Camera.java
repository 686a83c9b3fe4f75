/*
 * Keeps the shared scroll position of an 800 by 480 viewport whose centre is set through setView.
 * updateCamera turns that centre into a top-left target, clamps it to optional bounds and to the
 * map size, then either eases scrollX and scrollY toward it or snaps there and recentres the view.
 * Scenes subtract scrollX and scrollY from their pixel positions when drawing, and clampedRect
 * publishes the visible rectangle after each update. All state is static.
 */
package game.camera;

import app.game.scene.GameView;
import app.actor.Scene;
import app.input.InputState;
import com.game.map.MapRenderer;

public final class Camera {
    public static int scrollX;
    public static int scrollY;
    public static int viewX = 400;
    public static int viewY = 240;
    public static Scene target;
    public static boolean clampToBounds;
    /**
     * Visible rectangle as left, top, right, bottom, refreshed at the end of every updateCamera
     * call.
     */
    public static short[] clampedRect = new short[4];
    /**
     * Extra limits in the same left, top, right, bottom order, applied only when clampToBounds is
     * set.
     */
    public static short[] bounds = new short[4];

    public static void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public static void updateCamera(boolean live) {
        int viewW = 800;
        int viewH = 480;
        int oldScrollX = scrollX;
        int targetX = viewX - 400;
        int targetY = viewY - 240;

        if (clampToBounds) {
            if (targetX < bounds[0]) {
                targetX = bounds[0];
            }
            if (targetX >= bounds[2] - viewW) {
                targetX = bounds[2] - viewW - 1;
            }
            if (targetY < bounds[1]) {
                targetY = bounds[1];
            }
            if (targetY >= bounds[3] - viewH) {
                targetY = bounds[3] - viewH - 1;
            }
            if (targetX < 0) {
                targetX = 0;
            }
            // The map limits come after the bounds, so they win on conflict. With a map 1000
            // pixels wide, a view centre of 900 gives targetX 500, which is at or past 200 and
            // becomes 199.
            if (targetX >= GameView.map.m_mapData.m_widthInPixels - viewW) {
                targetX = GameView.map.m_mapData.m_widthInPixels - viewW - 1;
            }
            if (targetY < 0) {
                targetY = 0;
            }
            if (targetY >= GameView.map.m_mapData.m_heightInPixels - viewH) {
                targetY = GameView.map.m_mapData.m_heightInPixels - viewH - 1;
            }
        } else {
            if (targetX < 0) {
                targetX = 0;
            }
            if (targetX >= GameView.map.m_mapData.m_widthInPixels - viewW) {
                targetX = GameView.map.m_mapData.m_widthInPixels - viewW - 1;
            }
            if (targetY < 0) {
                targetY = 0;
            }
            if (targetY >= GameView.map.m_mapData.m_heightInPixels - viewH) {
                targetY = GameView.map.m_mapData.m_heightInPixels - viewH - 1;
            }
        }

        if (live) {
            // ease toward the target, moving at most 30 pixels along the longer axis
            int dx = targetX - scrollX;
            int dy = targetY - scrollY;
            int absX = dx >= 0 ? dx : -dx;
            int absY = dy >= 0 ? dy : -dy;
            int stepX;
            int stepY;

            if (absX > absY) {
                if (absX > 30) {
                    // Example: dx 100 and dy 20 give a ratio of 51 in 8.8 fixed point, stepX 30
                    // and stepY (30*51)>>8 = 5, so after halving the scroll moves 15 and 2.
                    int ratio = (dy << 8) / dx;
                    stepX = dx > 0 ? 30 : -30;
                    stepY = (stepX * ratio) >> 8;
                } else {
                    stepX = dx;
                    stepY = dy;
                }
            } else if (absX < absY && absY > 30) {
                int ratio = (dx << 8) / dy;
                stepY = dy > 0 ? 30 : -30;
                stepX = (stepY * ratio) >> 8;
            } else {
                stepX = dx;
                stepY = dy;
            }

            // Halving closes half of the capped gap per call, so the camera slows near the target.
            // Integer division leaves a 1-pixel gap unchanged.
            scrollX += stepX / 2;
            scrollY += stepY / 2;
        } else {
            // A non-live update jumps straight to the target and moves viewX and viewY to the
            // clamped centre, so the next call starts from it.
            scrollX = targetX;
            scrollY = targetY;
            viewX = targetX + 400;
            viewY = targetY + 240;
        }

        clampedRect[0] = (short) scrollX;
        clampedRect[1] = (short) scrollY;
        clampedRect[2] = (short) (scrollX + viewW);
        clampedRect[3] = (short) (scrollY + viewH);

        // While either key bit 16 or 32 is held, the map animation timer shifts by the horizontal
        // scroll change, in full when it is below 2 pixels and halved otherwise.
        if ((InputState.currentKeys & 16) != 0 || (InputState.currentKeys & 32) != 0) {
            int step = Math.abs(oldScrollX - scrollX) < 2 ? oldScrollX - scrollX : (oldScrollX - scrollX) / 2;
            MapRenderer.g_animationTimer += step;
            if (MapRenderer.g_canvasImage != null) {
                // Java's % keeps the sign, so a negative step can leave g_animationTimer negative.
                MapRenderer.g_animationTimer %= MapRenderer.g_canvasImage.getWidth();
            }
        }
    }
}
