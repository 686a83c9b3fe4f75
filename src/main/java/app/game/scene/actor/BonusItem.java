/*
 * Runs a catchable bird that patrols sideways between its record's left and right edges while in
 * state 0. Once the claw catches it, it rides the claw head and sets the player's pull class each
 * frame. A bomb in GameView destroys it instead, and a finished blown-up or delivered animation
 * removes it from the level. It shares static state with GameView and PlayerActor: bombActive,
 * collectibleCount, hookCount and the player's pullClass.
 */
package app.game.scene.actor;

import app.actor.Scene;
import app.game.scene.GameView;
import app.game.scene.level.LevelUtil;
import com.engine.gfx.anim.Renderer;

/**
 * A bird (actor type 6) that flies left and right between the left (+10) and right (+12) edges
 * of its record bounds and can be caught by the claw. Its value is record +7 (default 300) and
 * its pull class record +8 (default 5).
 *
 * States: 0 flying, 1 hauled, 2 blown up by a bomb, 6 delivered.
 * Animations: 0 flying right, 1 flying left, 2 hauled, 3 blown up, 4 delivered.
 */
public final class BonusItem extends Scene {
    /** Flight speed in 8.8 fixed point: 2 pixels per frame. */
    private static final int SPEED = 2 << 8;
    /** Half size of the bird's body box, in pixels. */
    private static final int HALF_W = 24;
    private static final int HALF_H = 16;

    private int direction;

    @Override
    public void reset() {
        super.reset();
        // Variant 1 starts flying left; every other variant starts flying right.
        this.direction = this.variant == 1 ? -1 : 1;
    }

    @Override
    public boolean onAction(int n) {
        dispatchAction(n);
        switch (n) {
            case 0:
                // Picks the flying animation from the current direction, so a return to state 0
                // keeps the bird facing its way.
                setAnimation(this.direction < 0 ? 1 : 0);
                break;
            case 1:
                setAnimation(2);
                break;
            case 2:
                setAnimation(3);
                break;
            case 6:
                setAnimation(4);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean update() {
        if (super.update()) {
            switch (this.state) {
                case 0:
                    fly();
                    break;
                case 1: {
                    // A bomb uses itself up on this bird: bombActive is cleared, the claw returns
                    // empty at pull class 7 (14 px per frame), and the destroyed flag makes
                    // PlayerActor.haul end without scoring.
                    if (GameView.bombActive) {
                        this.destroyed = true;
                        GameView.bombActive = false;
                        GameView.player.onAction(6);
                        onAction(2);
                        if (hasFlag(0x80000040)) {
                            --GameView.collectibleCount;
                        }
                        GameView.player.pullClass = 7;
                        this.reward = 0;
                    }
                    // Runs every frame, so strength (7) or shake (2) overrides the pull class
                    // onCaught chose.
                    if (GameView.strengthActive) {
                        GameView.player.pullClass = 7;
                    } else if (GameView.shakeOn) {
                        GameView.player.pullClass = 2;
                    }
                    // Keeps the bird on the claw head while it is hauled.
                    this.posX = GameView.player.posX;
                    this.posY = GameView.player.posY;
                    break;
                }
                case 2:
                    if (this.sprite == null || this.sprite.hasStatus(Renderer.ENDED)) {
                        setActive(false);
                    }
                    break;
                case 6:
                    if (this.sprite == null || this.sprite.hasStatus(Renderer.ENDED)) {
                        setActive(true);
                        GameView.player.onAction(0);
                        // hookCount only rises in PlayerActor.finishThrow on the claw's next
                        // swing, so this delivery is not yet counted; hence the minus one.
                        if (PlayerActor.hookCount == GameView.collectibleCount - 1) {
                            GameView.levelFinished = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private void fly() {
        if (this.actorIndex < 0) {
            return;
        }
        int base = LevelUtil.recordOffsets[this.actorIndex];
        // Record edges are pixels; shifting by 8 matches posX's 8.8 format.
        int left = LevelUtil.records[base + 10] << 8;
        int right = LevelUtil.records[base + 12] << 8;
        this.posX += this.direction * SPEED;
        // Example: right edge 400 gives 102400; at 398 px (101888) one step adds 512, reaching
        // 102400, so the bird clamps there and turns left.
        if (this.direction > 0 && this.posX >= right) {
            this.posX = right;
            this.direction = -1;
            setAnimation(1);
        } else if (this.direction < 0 && this.posX <= left) {
            this.posX = left;
            this.direction = 1;
            setAnimation(0);
        }
    }

    @Override
    public boolean onCaught() {
        this.posX = GameView.player.posX;
        this.posY = GameView.player.posY;
        // readShort gives 0 with no record, and zero or negative values fall back to the defaults.
        int pull = readShort(8);
        int value = readShort(7);
        GameView.player.pullClass = pull > 0 ? pull : 5;
        this.reward = value > 0 ? value : 300;
        onAction(1);
        return true;
    }

    /** The body box around the bird, wherever it flies. */
    @Override
    public void loadBounds(short[] out) {
        // A 48×32 pixel box centred on the bird: at (100, 50) it is {76, 34, 124, 66}.
        int x = this.posX >> 8;
        int y = this.posY >> 8;
        out[0] = (short) (x - HALF_W);
        out[1] = (short) (y - HALF_H);
        out[2] = (short) (x + HALF_W);
        out[3] = (short) (y + HALF_H);
    }
}
