package app.actor;

import app.game.scene.GameView;
import game.camera.Camera;
import app.game.scene.actor.PlayerActor;
import com.engine.gfx.anim.Renderer;
import platform.ui.Canvas;

/**
 * Effect anchored to the player that, in state 1, draws a layered line from the player to the
 * hooked target or the claw. Its static counters are shared by every instance.
 */
public final class BlastScene extends Scene {
    int startX, startY, targetX, targetY;
    public static int ticks = 0;
    public static int phase = 0;
    public int lastTile = -1;
    /**
     * Only rows 0 and 1 hold an entry (0 and 1). Reading [n][0] from any other row would throw, so
     * onAction maps only events 0 and 1.
     */
    public static final int[][] animFrames = {new int[1], {1}, new int[0], new int[0], new int[0], new int[0], new int[0]};

    @Override
    public final void reset() {
        ticks = 0;
        phase = 0;
        lastTile = -1;
        super.reset();
        // The statics are cleared before the base reset, then event 0 puts the scene back into
        // state 0.
        onAction(0);
    }

    @Override
    public final void draw(Canvas g) {
        if (sprite == null) return;
        // while blinking, only every other tick is drawn
        if (blinkTimer <= 0 || blinkTimer % 2 == 0) {
            // World coordinates carry 8 fractional bits, so >> 8 converts them to pixels before
            // the camera scroll is subtracted.
            sprite.setPosition((posX >> 8) - Camera.scrollX, (posY >> 8) - Camera.scrollY);
            if (state == 1) {
                startX = GameView.player.spawnX >> 8;
                startY = GameView.player.spawnY >> 8;
                // Aim at the hooked target only when the claw is not in state 6, a target exists
                // and the claw is out, and it is not a BlastHook. Otherwise aim at the claw.
                if (GameView.player.state != 6 && PlayerActor.target != null && PlayerActor.hooking && !(PlayerActor.target instanceof BlastHook)) {
                    targetX = PlayerActor.target.posX >> 8;
                    targetY = PlayerActor.target.posY >> 8;
                } else {
                    targetX = GameView.player.posX >> 8;
                    targetY = GameView.player.posY >> 8;
                }
                // Widths shrink from 10 to 3 in one color, then a 2-wide white core with style 3
                // goes on top. Later lines cover earlier ones, so this order matters.
                g.setColor(0x6FF8F8);
                g.drawLine(startX, startY, targetX, targetY, 10.0f, (byte) 0);
                g.drawLine(startX, startY, targetX, targetY, 8.0f, (byte) 0);
                g.drawLine(startX, startY, targetX, targetY, 6.0f, (byte) 0);
                g.drawLine(startX, startY, targetX, targetY, 5.0f, (byte) 0);
                g.drawLine(startX, startY, targetX, targetY, 3.0f, (byte) 0);
                g.setColor(0xFFFFFF);
                g.drawLine(startX, startY, targetX, targetY, 2.0f, (byte) 3);
                g.setClip(0, 0, 800, 480);
            } else if (state == 0) {
                sprite.draw(g, frameIndex);
            }
            g.setClip(0, 0, 800, 480);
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
        posX = GameView.player.posX;
        // 0x0C800 is 51200, which is 200 pixels below the player in 8-bit fixed point.
        posY = GameView.player.posY + 0x0C800;
    }
}
