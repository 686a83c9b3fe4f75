package app.actor;

import app.game.scene.GameView;
import game.camera.Camera;
import com.engine.gfx.anim.Renderer;
import platform.ui.Canvas;

/**
 * Idle effect pinned to the claw's pivot. State 1 plays once and then returns to state 0.
 */
public final class WaitScene extends Scene {
    public static int waitTicks = 0;
    public static int idleTicks = 0;
    /**
     * Only rows 0 and 1 hold an entry (0 and 1), which are the only events onAction maps.
     */
    public static final int[][] animFrames = {new int[1], {1}, new int[0], new int[0], new int[0], new int[0], new int[0]};

    @Override
    public final void reset() {
        waitTicks = 0;
        idleTicks = 0;
        super.reset();
        onAction(0);
    }

    @Override
    public final void draw(Canvas g) {
        if (sprite == null) return;
        // while blinking, only every other tick is drawn
        if (blinkTimer <= 0 || blinkTimer % 2 == 0) {
            sprite.setPosition((posX >> 8) - Camera.scrollX, (posY >> 8) - Camera.scrollY);
            sprite.draw(g, frameIndex);
        }
        Renderer.flush(g);
    }

    @Override
    public final boolean onAction(int event) {
        super.dispatchAction(event);
        switch (event) {
            case 0:
                setAnimation(animFrames[0][0]);
                break;
            case 1:
                setAnimation(animFrames[1][0]);
                break;
        }
        return true;
    }

    @Override
    public final void loadParams() {
    }

    @Override
    public final boolean update() {
        if (super.update()) {
            switch (state) {
                case 1: {
                    // When the sprite's animation ends the scene goes back to state 0, so each
                    // entry into state 1 runs one animation pass.
                    if (sprite.hasStatus(Renderer.ENDED)) {
                        onAction(0);
                    }
                }
                break;
            }
        }
        return true;
    }

    @Override
    public final boolean onCaught() {
        return true;
    }

    @Override
    public final void followPlayer() {
        // Uses the spawn point, not the claw's current position.
        posX = GameView.player.spawnX;
        posY = GameView.player.spawnY;
    }
}
