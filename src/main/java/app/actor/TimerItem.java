/*
 * Handles an item whose catch takes one of two paths, chosen by the shared GameView.carried flag.
 * When the item is not carried, onCaught stores its position in the player's saved coordinates,
 * sets a grip and pullClass 0, and clears the static timer. Each state-1 update then starts that
 * timer if needed and raises pullClass to 7 after more than 3000 ms. When carried, the item sits
 * at the player's saved position and onCaught sets pullClass 5. A pending bomb in state 1 takes
 * priority over both paths.
 */
package app.actor;

import app.game.scene.GameView;
import app.game.scene.actor.PlayerActor;
import game.camera.Camera;
import platform.ui.Canvas;
import com.engine.gfx.anim.Renderer;

/**
 * 计时器道具场景类
 * 实现计时器道具的计时功能
 */
public final class TimerItem extends Scene {
    /**
     * Static, so one timer is shared by every instance; 0 means not started, and the next state-1
     * update then stamps the current time.
     */
    public static long startTime;
    public static long elapsedMs;

    /**
     * Indexed by action number: actions 0, 1 and 2 play animations 0, 1 and 2, and action 6 plays
     * animation 3.
     */
    public static final int[][] animFrames = {new int[1], {1}, {2}, new int[0], new int[0], new int[0], {3}};

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void draw(final Canvas g) {
        if (this.sprite != null) {
            if (this.blinkTimer <= 0 || this.blinkTimer % 2 == 0) {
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
                this.setAnimation(TimerItem.animFrames[0][0]);
                break;
            case 1:
                this.setAnimation(TimerItem.animFrames[1][0]);
                break;
            case 2:
                this.setAnimation(TimerItem.animFrames[2][0]);
                break;
            case 6:
                this.setAnimation(TimerItem.animFrames[6][0]);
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
                case 6: {
                    if (this.sprite.hasStatus(Renderer.ENDED)) {
                        this.setActive(true);
                        GameView.player.onAction(0);
                        break;
                    }
                    break;
                }
                case 1: {
                    // Consumes the shared bomb request so it is handled once.
                    if (GameView.bombActive) {
                        // destroyed is set true and this branch ends the frame, skipping the
                        // carried and timer checks.
                        this.destroyed = GameView.bombActive;
                        GameView.bombActive = false;
                        GameView.player.onAction(6);
                        this.onAction(2);
                        GameView.player.pullClass = 7;
                        break;
                    }
                    // While carried, the item follows the player's saved position and the timer
                    // does not advance.
                    if (GameView.carried) {
                        this.posX = GameView.player.savedX;
                        this.posY = GameView.player.savedY;
                        break;
                    }
                    if (TimerItem.startTime == 0L) {
                        TimerItem.startTime = System.currentTimeMillis();
                    }
                    // elapsedMs is refreshed each frame, and the limit check reads the clock
                    // again; e.g. startTime 10000 and a reading of 13001 give 3001, past the 3000
                    // ms limit, so pullClass becomes 7.
                    TimerItem.elapsedMs = System.currentTimeMillis() - TimerItem.startTime;
                    if (System.currentTimeMillis() - TimerItem.startTime > 3000L) {
                        GameView.player.pullClass = 7;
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
        if (GameView.carried) {
            this.posX = GameView.player.savedX;
            this.posY = GameView.player.savedY;
            GameView.player.pullClass = 5;
            GameView.player.onAction(6);
            this.onAction(1);
        } else {
            GameView.player.savedX = this.posX;
            GameView.player.savedY = this.posY;
            // The grip comes from gripFrames indexed by the player's actorIndex.
            GameView.player.setGrip(PlayerActor.gripFrames[GameView.player.actorIndex]);
            GameView.player.pullClass = 0;
            // Zeroing startTime makes the next state-1 update restart the 3000 ms count.
            TimerItem.startTime = 0L;
            TimerItem.elapsedMs = 0L;
            this.onAction(1);
        }
        return true;
    }
}
