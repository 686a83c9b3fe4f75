/*
 * Rolls a random result when the claw catches this object and plays the matching animations.
 * onCaught pins the scene to the claw, sets the claw's pull class, compares one random value
 * against the tier thresholds from loadParams (or fixed ones when the clover is active), stores
 * rollResult and possibly reward, then raises event 1. update then works per state: state 1 reacts
 * to a bomb request and follows the claw, and states 2 and 6 call setActive(true) once the
 * sprite's animation ends, with state 6 also restoring the claw and testing level completion.
 * rollResult and rollCount are static, so all instances share them.
 */
package app.actor;

import app.game.scene.Collision;
import app.game.scene.GameView;
import app.game.scene.actor.PlayerActor;
import game.camera.Camera;
import com.engine.gfx.anim.Renderer;
import platform.ui.Canvas;

/**
 * Roll scene. onCaught() rolls a result against cumulative thresholds, then update() handles the
 * bomb request and the finishing animations.
 */
public final class LootScene extends Scene {

    /**
     * Set by onCaught to the chosen tier's result code; being static, the latest roll of any
     * instance overwrites it.
     */
    public static int rollResult;
    public static int rollCount;
    /**
     * Only rows 0, 1, 2 and 6 hold an entry, matching the events onAction handles. Any other event
     * only goes through dispatchAction.
     */
    public static final int[][] animFrames = {new int[1], {1}, {2}, new int[0], new int[0], new int[0], {3}};
    /**
     * Cumulative upper bounds for the roll, each compared with <= in onCaught; loaded by
     * loadParams and overwritten on this instance when the clover is active.
     */
    public short tier1;
    public short tier2;
    public short tier3;
    public short tier4;
    public short tier5;
    public short tier6;
    public short tier7;
    public short tier8;
    public short tier9;
    public short tier10;
    public short tier11;
    public short tier12;
    private static boolean isAtMost(int value, int threshold) {
        return value <= threshold;
    }

    @Override
    public final void reset() {
        // Clears the shared counters before the base reset runs.
        rollResult = 0;
        rollCount = 0;
        super.reset();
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
            case 2:
                setAnimation(animFrames[2][0]);
                break;
            case 6:
                setAnimation(animFrames[6][0]);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public final void loadParams() {
        // tier2 is read from the lower id than tier1, matching onCaught(), where tier2 is tested
        // before tier1.
        tier2 = readShort(16399);
        tier1 = readShort(16400);
        tier3 = readShort(16401);
        tier4 = readShort(16402);
        tier5 = readShort(16403);
        tier6 = readShort(16404);
        tier7 = readShort(16405);
        tier8 = readShort(16406);
        tier9 = readShort(16407);
        tier10 = readShort(16408);
        tier11 = readShort(16409);
        tier12 = readShort(16410);
    }

    @Override
    public final boolean update() {
        if (super.update()) {
            switch (state) {
                case 1: {
                    // A bomb used while this object is on the claw. The flag is consumed so it
                    // fires once, destroyed becomes true because the flag was just tested true,
                    // the claw gets event 6, this scene plays event 2, and pull class 7 with a
                    // zero reward is set.
                    if (GameView.bombActive) {
                        destroyed = GameView.bombActive;
                        GameView.bombActive = false;
                        GameView.player.onAction(6);
                        onAction(2);
                        // Lowers collectibleCount only for objects carrying these flag bits, which
                        // feeds the completion test in state 6.
                        if (hasFlag(0x80000040)) {
                            --GameView.collectibleCount;
                        }
                        GameView.player.pullClass = 7;
                        reward = 0;
                    }
                    // Strength takes precedence over the shake curse. Both only set the claw's pull class.
                    if (GameView.strengthActive) {
                        GameView.player.pullClass = 7;
                    } else if (GameView.shakeOn) {
                        GameView.player.pullClass = 2;
                    }
                    // Keeps the scene on the claw every tick while in state 1.
                    posX = GameView.player.posX;
                    posY = GameView.player.posY;
                }
                break;
                case 2: {
                    if (sprite.hasStatus(Renderer.ENDED)) {
                        setActive(true);
                    }
                }
                break;
                case 6: {
                    if (sprite.hasStatus(Renderer.ENDED)) {
                        setActive(true);
                        GameView.player.onAction(0);
                        // The level is done once hookCount reaches collectibleCount - 1, which
                        // may already have been lowered in state 1.
                        if (PlayerActor.hookCount == GameView.collectibleCount - 1) {
                            GameView.levelFinished = true;
                        }
                    }
                }
                break;
            }
        }
        return true;
    }

    @Override
    public final boolean onCaught() {
        posX = GameView.player.posX;
        posY = GameView.player.posY;
        // Pull class 5 applies to this catch until update replaces it with 7 or 2.
        GameView.player.pullClass = 5;
        // The clover values stay in the fields afterwards, since nothing here reloads them. Tiers
        // 6 to 8 share 72 and tiers 9 to 11 share 84, so results 7, 8 and 10 cannot come up.
        if (GameView.cloverActive) {
            tier1 = 12;
            tier2 = 24;
            tier3 = 36;
            tier4 = 48;
            tier5 = 60;
            tier6 = 72;
            tier7 = 72;
            tier8 = 72;
            tier9 = 84;
            tier10 = 84;
            tier11 = 84;
            tier12 = 100;
        }
        // Example with the clover values: 30 is above tier2 (24) and tier1 (12) but within tier3
        // (36), so rollResult becomes 3. A value of 90 is above 84 and within 100, so it takes the
        // last branch and yields 12 with reward 800.
        int randomValue = Collision.randomInt(100);
        if (isAtMost(randomValue, tier2)) {
            rollResult = 2;
        } else if (isAtMost(randomValue, tier1)) {
            rollResult = 1;
        } else if (isAtMost(randomValue, tier3)) {
            rollResult = 3;
        } else if (isAtMost(randomValue, tier4)) {
            rollResult = 4;
        } else if (isAtMost(randomValue, tier5)) {
            rollResult = 5;
        } else if (isAtMost(randomValue, tier6)) {
            rollResult = 6;
        } else if (isAtMost(randomValue, tier7)) {
            rollResult = 7;
        } else if (isAtMost(randomValue, tier8)) {
            rollResult = 8;
        } else if (isAtMost(randomValue, tier9)) {
            // Tier9 gives result 12 and reward 800, the same as the last branch.
            rollResult = 12;
            reward = 800;
        } else if (isAtMost(randomValue, tier10)) {
            rollResult = 10;
        } else if (!isAtMost(randomValue, tier11) && isAtMost(randomValue, tier12)) {
            rollResult = 12;
            reward = 800;
        }
        // The animation switches to animFrames[1] only after the result is stored.
        onAction(1);
        return true;
    }
}
