/*
 * Clears a blast area when the hook is caught. onCaught widens the hook's bounds by 35 on every
 * side into the shared hitBox. It then walks the active actor list, collects the overlapping
 * actors into targets, deactivates them and starts the blast animation with action 2. In state 2,
 * update deactivates the hook once that animation has ended. draw converts the fixed-point
 * position to screen space and onAction maps action numbers through animFrames.
 */
package app.actor;

import app.game.scene.Collision;
import app.game.scene.GameView;
import game.camera.Camera;
import com.engine.gfx.anim.Renderer;
import platform.ui.Canvas;

/**
 * 爆破钩子场景类
 * 实现爆破钩子的爆炸效果和范围清除
 */
public final class BlastHook extends Scene {
    /**
     * Shared by every instance and rewritten at the start of each onCaught; indexes 0 and 1 hold
     * the low corner of the blast area, 2 and 3 the high corner.
     */
    public static short[] hitBox;

    /**
     * Indexed by action number: row 0 holds a single 0 and row 2 holds 1, while row 1 is empty and
     * onAction never reads it.
     */
    public static final int[][] animFrames = {new int[1], new int[0], {1}};

    public int targetCount;

    public Scene[] targets;

    static {
        BlastHook.hitBox = new short[4];
    }

    public BlastHook() {
        // Holds at most 40 blast targets; more overlaps in one blast overflow the array.
        this.targets = new Scene[40];
    }

    @Override
    public final void reset() {
        super.reset();
        this.targetCount = 0;
    }

    @Override
    public final void draw(final Canvas g) {
        if (this.sprite != null) {
            // While blinkTimer is positive, odd values skip drawing so the sprite flickers; flush
            // still runs on every frame.
            if (this.blinkTimer <= 0 || this.blinkTimer % 2 == 0) {
                // Positions carry 8 fractional bits, so the shift gives whole units before the
                // camera offset is taken off; e.g. posX 5120 becomes 20, minus scrollX.
                this.sprite.setPosition((this.posX >> 8) - Camera.scrollX, (this.posY >> 8) - Camera.scrollY);
                this.sprite.draw(g, this.frameIndex);
            }
            Renderer.flush(g);
        }
    }

    @Override
    public final boolean onAction(final int n) {
        super.dispatchAction(n);
        switch (n) {
            case 0:
                this.setAnimation(BlastHook.animFrames[0][0]);
                break;
            case 2:
                this.setAnimation(BlastHook.animFrames[2][0]);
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
            switch (this.state) {
                case 2: {
                    if (this.sprite.hasStatus(Renderer.ENDED)) {
                        this.setActive(false);
                        break;
                    }
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public final boolean onCaught() {
        this.loadBounds(this.bounds);
        BlastHook.hitBox[0] = (short) (this.bounds[0] - 35);
        BlastHook.hitBox[1] = (short) (this.bounds[1] - 35);
        BlastHook.hitBox[2] = (short) (this.bounds[2] + 35);
        BlastHook.hitBox[3] = (short) (this.bounds[3] + 35);
        // The checks test the unclamped sums, holding indexes 0 and 2 to 0..800 and 1 and 3 to
        // 0..480; e.g. bounds 20 and 780 become 0 and 800 instead of -15 and 815.
        if (this.bounds[0] - 35 <= 0) {
            BlastHook.hitBox[0] = 0;
        }
        if (this.bounds[1] - 35 <= 0) {
            BlastHook.hitBox[1] = 0;
        }
        if (this.bounds[2] + 35 >= 800) {
            BlastHook.hitBox[2] = 800;
        }
        if (this.bounds[3] + 35 >= 480) {
            BlastHook.hitBox[3] = 480;
        }
        // collect every other actor whose bounds overlap the blast area
        for (int slot = GameView.activeHead; slot > 0; slot = GameView.nextLinks[slot]) {
            final Scene scene = GameView.actors[slot];
            // The list is followed through nextLinks until a slot of 0; the hook itself, the
            // player, BlastScene actors and actors failing the 0x80000008 flag test are skipped.
            if (scene != this && scene != GameView.player && !(scene instanceof BlastScene)) {
                if (!scene.hasFlag(0x80000008)) {
                    continue;
                }
                // this.bounds is overwritten with each actor's bounds, which works only because
                // the hook's own area was already copied into hitBox above.
                scene.loadBounds(this.bounds);
                if (!Collision.intersects(hitBox, this.bounds)) {
                    continue;
                }
                this.targets[this.targetCount++] = scene;
            }
        }
        // Action 2 plays animation 1 even when nothing was hit.
        this.onAction(2);
        if (this.targetCount > 0) {
            for (int i = 0; i < this.targetCount; ++i) {
                // Only targets with the first flag and without the second lower collectibleCount when
                // destroyed.
                if (this.targets[i].hasFlag(0x80000040)) {
                    if (!this.targets[i].hasFlag(0x80000100)) {
                        --GameView.collectibleCount;
                    }
                }
                this.targets[i].setActive(false);
            }
            // Both the count and a fresh array are reset, so the next blast starts with no
            // targets.
            this.targetCount = 0;
            this.targets = new Scene[40];
            return true;
        }
        return true;
    }
}
