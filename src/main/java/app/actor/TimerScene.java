/*
 * Draws a sprite that, on tiles of type 15, shows popupFrame offset by 140 and 40 pixels and falls
 * back to frame 0 once more than 20 ticks have passed since setPopupFrame. update counts
 * timerTicks up past 100 and then wraps it to 0. popupFrame and timerTicks are static and shared
 * by all instances.
 */
package app.actor;

import game.camera.Camera;
import app.game.scene.level.LevelUtil;
import com.engine.gfx.anim.Renderer;
import platform.ui.Canvas;

public final class TimerScene extends Scene {
    public static final int[][] animFrames = new int[0][];
    public static int popupFrame = 0;
    public static int timerTicks = 0;

    /**
     * Zeroing timerTicks starts the 20-tick display window again.
     */
    public static void setPopupFrame(int frame) {
        popupFrame = frame;
        timerTicks = 0;
    }

    @Override
    public final void reset() {
        popupFrame = 0;
        timerTicks = 0;
        super.reset();
    }

    @Override
    public final void draw(Canvas g) {
        if (sprite == null) return;
        // while blinking, only every other tick is drawn
        if (blinkTimer <= 0 || blinkTimer % 2 == 0) {
            sprite.setPosition((posX >> 8) - Camera.scrollX, (posY >> 8) - Camera.scrollY);
            int tile = LevelUtil.typeOf(readShort(0));
            if (tile == 15) {
                sprite.setPosition((posX >> 8) - Camera.scrollX + 140, (posY >> 8) - Camera.scrollY + 40);
                if (timerTicks > 20) {
                    popupFrame = 0;
                }
                sprite.draw(g, popupFrame);
            } else {
                sprite.draw(g, frameIndex);
            }
        }
        Renderer.flush(g);
    }

    @Override
    public final boolean onAction(int event) {
        return true;
    }

    @Override
    public final void loadParams() {
    }

    @Override
    public final boolean update() {
        // The && short-circuits, so the counter only advances on ticks where the base update
        // returns true.
        if (super.update() && ++timerTicks > 100) {
            timerTicks = 0;
        }
        return true;
    }

    @Override
    public final boolean onCaught() {
        return true;
    }
}
