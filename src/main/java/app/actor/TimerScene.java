package app.actor;

import game.camera.Camera;
import app.level.LevelUtil;
import com.game.engine.sprite.Renderer;
import ui.gfx.Canvas;

public final class TimerScene extends Scene {
    public static final int[][] emptyTable = new int[0][];
    public static int popupFrame = 0;
    public static int timerTicks = 0;

    /**
     * Setting a popup frame restarts the counter, so the frame stays for 20 counted ticks before
     * draw() reverts it to 0.
     */
    public static void setPopupFrame(int frame) {
        popupFrame = frame;
        timerTicks = 0;
    }

    @Override
    public final void resetState() {
        popupFrame = 0;
        timerTicks = 0;
        super.resetState();
    }

    @Override
    public final void draw(Canvas g) {
        if (sprite == null) return;
        // while blinking, only every other tick is drawn
        if (tickCount <= 0 || tickCount % 2 == 0) {
            sprite.setPosition((worldX >> 8) - Camera.scrollX, (worldY >> 8) - Camera.scrollY);
            // On tile 15 the sprite moves 140 pixels right and 40 down and shows the popup frame
            // instead of the animation.
            int tile = LevelUtil.getTile(readShort(0));
            if (tile == 15) {
                sprite.setPosition((worldX >> 8) - Camera.scrollX + 140, (worldY >> 8) - Camera.scrollY + 40);
                if (timerTicks > 20) {
                    popupFrame = 0;
                }
                sprite.draw(g, popupFrame);
            } else {
                sprite.draw(g, animFrame);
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
    public final boolean tick() {
        // The counter only advances when the base tick succeeds, and it wraps from 101 to 0, so it
        // stays within 0..100.
        if (super.tick() && ++timerTicks > 100) {
            timerTicks = 0;
        }
        return true;
    }

    @Override
    public final boolean activate() {
        return true;
    }
}
