/*
 * Runs a catchable bonus item through its pickup sequence. onCaught moves the item to the player,
 * takes a category from LevelUtil.typeOf(readShort(0)) together with the item's variant, and
 * writes the player's pullClass and this item's reward from rewardTable before playing action 11,
 * 12 or 13. update then moves through follow-up states. After the pickup animation it switches to
 * action 8, 9 or 10, keeps the item on the player and applies the shared GameView flags. In state
 * 6 it may finish the level. pullClass and reward are written by several branches in a fixed
 * order, so a later branch can overwrite an earlier one.
 */
package app.actor;

import app.game.scene.GameView;
import app.game.scene.actor.PlayerActor;
import game.camera.Camera;
import app.game.scene.level.LevelUtil;
import platform.ui.Canvas;
import com.engine.gfx.anim.Renderer;

/**
 * 能量提升道具场景类
 * 实现能量提升道具的效果和奖励系统
 */
public final class PowerUpItem extends Scene {
    /**
     * Indexed [category][variant] = {pullClass, reward}; row 0 is empty and never read. E.g.
     * category 2, variant 1 sets pullClass 5 and reward 500.
     */
    public static int[][][] rewardTable = {new int[0][], {{2, 500}, {3, 100}, {5, 50}}, {{5, 600}, {5, 500}, {5, 200}}, {{2, 25}, {3, 25}, {5, 25}}};

    /**
     * Indexed by action number, one animation per used action; e.g. action 2 plays animation 3 and
     * action 6 plays animation 4, and the empty rows are never read by onAction.
     */
    public static final int[][] animFrames = {new int[0], new int[0], {3}, new int[0], new int[0], new int[0], {4}, new int[0], {5}, {6}, {7}, {8}, {9}, {10}};

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void draw(final Canvas g) {
        if (this.sprite != null) {
            if (this.blinkTimer <= 0 || this.blinkTimer % 2 == 0) {
                // Same fixed-point conversion and blink rule as BlastHook: the shifted position
                // minus camera scroll, drawn only when blinkTimer is non-positive or even.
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
            case 2:
                this.setAnimation(PowerUpItem.animFrames[2][0]);
                break;
            case 6:
                this.setAnimation(PowerUpItem.animFrames[6][0]);
                break;
            // Action numbers and animations differ: action 11 shows animation 8, action 13 animation 10.
            case 8:
                this.setAnimation(PowerUpItem.animFrames[8][0]);
                break;
            case 9:
                this.setAnimation(PowerUpItem.animFrames[9][0]);
                break;
            case 10:
                this.setAnimation(PowerUpItem.animFrames[10][0]);
                break;
            case 11:
                this.setAnimation(PowerUpItem.animFrames[11][0]);
                break;
            case 12:
                this.setAnimation(PowerUpItem.animFrames[12][0]);
                break;
            case 13:
                this.setAnimation(PowerUpItem.animFrames[13][0]);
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
                    // In state 2, setActive is called with true once the sprite reports ENDED;
                    // nothing else changes.
                    if (this.sprite.hasStatus(Renderer.ENDED)) {
                        this.setActive(true);
                        break;
                    }
                    break;
                }
                case 6: {
                    if (this.sprite.hasStatus(Renderer.ENDED)) {
                        this.setActive(true);
                        // The player is sent action 0 before the level-end check runs.
                        GameView.player.onAction(0);
                        // Completes the level when hookCount matches collectibleCount - 1; the bomb
                        // branch below lowers collectibleCount for flagged items.
                        if (PlayerActor.hookCount == GameView.collectibleCount - 1) {
                            // E.g. collectibleCount 6 with hookCount 5 sets levelFinished; 6 with
                            // hookCount 4 lets the level continue.
                            GameView.levelFinished = true;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 1:
                case 8:
                case 9:
                case 10: {
                    // The bomb request is consumed here; flagged items also take one off
                    // collectibleCount, and the reward drops to 0.
                    if (GameView.bombActive) {
                        // destroyed becomes true here, since bombActive has just been tested true.
                        this.destroyed = GameView.bombActive;
                        GameView.bombActive = false;
                        // The player plays action 6 and the item plays action 2, which shows
                        // animation 3.
                        GameView.player.onAction(6);
                        this.onAction(2);
                        if (this.hasFlag(0x80000040)) {
                            --GameView.collectibleCount;
                        }
                        // pullClass 7 stands unless the shakeOn branch below rewrites it to 2,
                        // which happens only when neither strengthActive nor diamondActive is set.
                        GameView.player.pullClass = 7;
                        this.reward = 0;
                    }
                    // The checks below run every frame and can overwrite the reward just reset
                    // above.
                    if (GameView.stoneBookActive) {
                        // With stoneBookActive, a category-3 item's reward rises to 600, e.g. from
                        // the table's 25.
                        if (LevelUtil.typeOf(this.readShort(0)) == 3) {
                            this.reward = 600;
                        }
                    }
                    // strengthActive wins over diamondActive, which wins over shakeOn; only the
                    // first set flag applies.
                    if (GameView.strengthActive) {
                        GameView.player.pullClass = 7;
                    } else if (GameView.diamondActive) {
                        // While diamondActive is set, a category-2 item is worth 800, replacing
                        // its table value of 600, 500 or 200.
                        if (LevelUtil.typeOf(this.readShort(0)) == 2) {
                            this.reward = 800;
                        }
                    } else if (GameView.shakeOn) {
                        GameView.player.pullClass = 2;
                    }
                    // In these states the item is pinned to the player's position on every frame,
                    // so it moves with the player.
                    this.posX = GameView.player.posX;
                    this.posY = GameView.player.posY;
                    break;
                }
                case 11:
                case 12:
                case 13: {
                    // Once the sprite's animation has ended, variants 0, 1, 2 go to actions 8, 9, 10;
                    // other variants stay.
                    if (this.sprite.hasStatus(Renderer.ENDED)) {
                        // E.g. a variant-1 item that played action 12 at pickup now plays action
                        // 9, which shows animation 6.
                        switch (this.variant) {
                            case 0: {
                                this.onAction(8);
                                break;
                            }
                            case 1: {
                                this.onAction(9);
                                break;
                            }
                            case 2: {
                                this.onAction(10);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public final boolean onCaught() {
        // Position is copied first, so the item starts at the player before any animation plays.
        this.posX = GameView.player.posX;
        this.posY = GameView.player.posY;
        // A category outside 1 to 3, or a variant outside 0 to 2, leaves pull class, reward and
        // animation unchanged.
        switch (LevelUtil.typeOf(this.readShort(0))) {
            case 1: {
                switch (this.variant) {
                    case 0: {
                        // Variants 0, 1, 2 pick reward rows 0, 1, 2 and actions 11, 12, 13; e.g.
                        // category 1 variant 0 gives pullClass 2 and reward 500.
                        GameView.player.pullClass = PowerUpItem.rewardTable[1][0][0];
                        this.reward = PowerUpItem.rewardTable[1][0][1];
                        this.onAction(11);
                        break;
                    }
                    case 1: {
                        GameView.player.pullClass = PowerUpItem.rewardTable[1][1][0];
                        this.reward = PowerUpItem.rewardTable[1][1][1];
                        this.onAction(12);
                        break;
                    }
                    case 2: {
                        GameView.player.pullClass = PowerUpItem.rewardTable[1][2][0];
                        this.reward = PowerUpItem.rewardTable[1][2][1];
                        this.onAction(13);
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (this.variant) {
                    case 0: {
                        // Every category-2 row gives pullClass 5, with rewards of 600, 500 and 200
                        // by variant.
                        GameView.player.pullClass = PowerUpItem.rewardTable[2][0][0];
                        this.reward = PowerUpItem.rewardTable[2][0][1];
                        this.onAction(11);
                        break;
                    }
                    case 1: {
                        GameView.player.pullClass = PowerUpItem.rewardTable[2][1][0];
                        this.reward = PowerUpItem.rewardTable[2][1][1];
                        this.onAction(12);
                        break;
                    }
                    case 2: {
                        GameView.player.pullClass = PowerUpItem.rewardTable[2][2][0];
                        this.reward = PowerUpItem.rewardTable[2][2][1];
                        this.onAction(13);
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (this.variant) {
                    case 0: {
                        // Every category-3 row gives a reward of 25, with pullClass 2, 3 or 5 by
                        // variant.
                        GameView.player.pullClass = PowerUpItem.rewardTable[3][0][0];
                        this.reward = PowerUpItem.rewardTable[3][0][1];
                        this.onAction(11);
                        break;
                    }
                    case 1: {
                        GameView.player.pullClass = PowerUpItem.rewardTable[3][1][0];
                        this.reward = PowerUpItem.rewardTable[3][1][1];
                        this.onAction(12);
                        break;
                    }
                    case 2: {
                        GameView.player.pullClass = PowerUpItem.rewardTable[3][2][0];
                        this.reward = PowerUpItem.rewardTable[3][2][1];
                        this.onAction(13);
                        break;
                    }
                }
                break;
            }
        }
        // Reports the catch as handled even when no table row matched.
        return true;
    }
}
