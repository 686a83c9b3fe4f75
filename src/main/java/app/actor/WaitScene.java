package app.actor;

import app.game.scene.GameView;
import game.camera.Camera;
import com.game.engine.sprite.Renderer;
import ui.gfx.Canvas;

/**
 * Idle effect pinned to the hero's spawn point. State 1 plays once and then returns to state 0.
 */
public final class WaitScene extends Scene {
    public static int waitTicks = 0;
    public static int idleTicks = 0;
    /**
     * Only rows 0 and 1 hold an entry (0 and 1), which are the only events onAction maps.
     */
    public static final int[][] waitTable = {new int[1], {1}, new int[0], new int[0], new int[0], new int[0], new int[0]};

    @Override
    public final void resetState() {
        waitTicks = 0;
        idleTicks = 0;
        super.resetState();
        onAction(0);
    }

    @Override
    public final void draw(Canvas g) {
        if (sprite == null) return;
        // while blinking, only every other tick is drawn
        if (tickCount <= 0 || tickCount % 2 == 0) {
            sprite.setPosition((worldX >> 8) - Camera.scrollX, (worldY >> 8) - Camera.scrollY);
            sprite.draw(g, animFrame);
        }
        Renderer.flush(g);
    }

    @Override
    public final boolean onAction(int event) {
        super.setState(event);
        switch (event) {
            case 0:
                transitionTo(waitTable[0][0]);
                break;
            case 1:
                transitionTo(waitTable[1][0]);
                break;
        }
        return true;
    }

    @Override
    public final void loadParams() {
    }

    @Override
    public final boolean tick() {
        if (super.tick()) {
            switch (mode) {
                case 1: {
                    // When the sprite fires trigger 4 the scene goes back to state 0, so each
                    // entry into state 1 runs one animation pass.
                    if (sprite.isTriggered(4)) {
                        onAction(0);
                    }
                }
                break;
            }
        }
        return true;
    }

    @Override
    public final boolean activate() {
        return true;
    }

    @Override
    public final void followPlayer() {
        // Uses the spawn point, not the hero's current position.
        worldX = GameView.hero.spawnX;
        worldY = GameView.hero.spawnY;
    }
}
