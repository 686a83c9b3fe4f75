package app.game.scene.actor;

import app.actor.BlastHook;
import app.actor.LootScene;
import app.actor.PowerUpItem;
import app.actor.Scene;
import app.actor.TimerScene;
import app.data.LookupTables;
import app.game.scene.Collision;
import app.game.scene.GameView;
import app.game.scene.level.LevelUtil;
import app.input.InputState;
import game.camera.Camera;

/**
 * The claw thrown from the pig. The record position is the pivot (spawnX/spawnY); posX/posY is
 * the claw head, which swings on a short rope, shoots out along the frozen angle on a tap, hooks
 * the first catchable actor it touches and hauls it back to the pivot.
 *
 * States: 0 swinging, 1 shooting out, 2 hauling, 3 delivering, 6 returning empty.
 * Animations: 0 open claw, 1 closed claw.
 */
public final class PlayerActor extends Scene {
    /** The claw is out. */
    public static boolean hooking;
    /** The actor the claw has hooked. */
    public static Scene target;
    /** The claw swings idle and takes a tap. */
    public static boolean swinging;
    /** Collectibles delivered this level. */
    public static int hookCount;
    /** Frames spent swinging: the swing phase. */
    public static int idleTimer;
    /** Grip animation per player record, shown while the claw is held by a snag. */
    public static int[] gripFrames = {1};

    /** Rope length at rest, in pixels. */
    private static final int REST_LENGTH = 30;
    /** Pixels the claw travels out per frame. */
    private static final int SHOOT_SPEED = 16;
    /** Half size of the claw's hit box, in pixels. */
    private static final int REACH = 12;
    /** Swing amplitude, as an index into the 65-entry quarter sine tables. */
    private static final int SWING = 52;

    /** Pull class of the current haul: pixels per frame are twice this. */
    public int pullClass;
    public int spawnX;
    public int spawnY;
    public int savedX;
    public int savedY;

    private int length = REST_LENGTH;
    private int dirX;
    private int dirY = 4096;
    private final short[] hookBox = new short[4];
    private final short[] otherBox = new short[4];

    @Override
    public void start() {
        super.start();
        this.spawnX = this.posX;
        this.spawnY = this.posY;
        placeHead();
    }

    @Override
    public void reset() {
        super.reset();
        target = null;
        hooking = false;
        this.pullClass = 0;
        this.length = REST_LENGTH;
    }

    /** Puts the claw back on the pivot, empty and swinging. */
    public void respawn() {
        onAction(0);
        target = null;
        hooking = false;
        this.pullClass = 0;
        GameView.carried = false;
        this.length = REST_LENGTH;
        placeHead();
    }

    /** Shows the claw closed on a snag. */
    public void setGrip(int grip) {
        setAnimation(grip);
    }

    @Override
    public boolean deactivate() {
        return false;
    }

    @Override
    public void focusCamera() {
        Camera.setView(this.spawnX >> 8, this.spawnY >> 8);
    }

    @Override
    public boolean onAction(int n) {
        dispatchAction(n);
        switch (n) {
            case 2:
            case 3:
                setAnimation(1);
                break;
            default:
                setAnimation(0);
                break;
        }
        return true;
    }

    @Override
    public boolean update() {
        if (super.update()) {
            switch (this.state) {
                case 0:
                    swing();
                    break;
                case 1:
                    shoot();
                    break;
                case 2:
                    haul();
                    break;
                case 6:
                    retract();
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private void swing() {
        if (hooking || target != null) {
            finishThrow();
        }
        swinging = true;
        idleTimer++;
        // Triangle wave 0 .. SWING .. -SWING .. 0 in steps of 2.
        int period = SWING * 4;
        int p = (idleTimer * 2) % period;
        int a = p <= SWING ? p : (p <= SWING * 3 ? SWING * 2 - p : p - period);
        int abs = a < 0 ? -a : a;
        this.dirX = a < 0 ? -LookupTables.sineRiseTable[abs] : LookupTables.sineRiseTable[abs];
        this.dirY = LookupTables.sineFallTable[abs];
        this.length = REST_LENGTH;
        placeHead();
        if (InputState.isPressed(16384)) {
            hooking = true;
            swinging = false;
            if (GameView.waitScene != null) {
                GameView.waitScene.onAction(1);
            }
            if (GameView.blastScene != null) {
                GameView.blastScene.onAction(1);
            }
            this.pullClass = 7;
            onAction(1);
        }
    }

    private void shoot() {
        this.length += SHOOT_SPEED;
        placeHead();
        int x = this.posX >> 8;
        int y = this.posY >> 8;
        if (x < 0 || x > 800 || y < 0 || y > 480) {
            this.pullClass = 7;
            onAction(6);
            return;
        }
        this.hookBox[0] = (short) (x - REACH);
        this.hookBox[1] = (short) (y - REACH);
        this.hookBox[2] = (short) (x + REACH);
        this.hookBox[3] = (short) (y + REACH);
        Scene hit = findCatch();
        if (hit == null) {
            return;
        }
        target = hit;
        hit.onCaught();
        if (hit instanceof BlastHook) {
            playEffect(4);
        } else if (hit instanceof BonusItem) {
            playEffect(10);
        } else if (hit instanceof PowerUpItem && LevelUtil.typeOf(hit.readShort(0)) == 1) {
            playEffect(7 + hit.variant);
        }
        if (hit instanceof BlastHook || hit.state == 0) {
            this.pullClass = 7;
            onAction(6);
        } else {
            onAction(2);
        }
    }

    /** The first active catchable actor (types 1..7, idle, drawn) under the claw. */
    private Scene findCatch() {
        for (int slot = GameView.activeHead; slot >= 0; slot = GameView.nextLinks[slot]) {
            Scene actor = GameView.actors[slot];
            if (actor == this || actor.state != 0 || !actor.hasFlag(0x80000008)) {
                continue;
            }
            int type = LevelUtil.typeOf(actor.readShort(0));
            if (type < 1 || type > 7) {
                continue;
            }
            actor.loadBounds(this.otherBox);
            if (Collision.intersects(this.hookBox, this.otherBox)) {
                return actor;
            }
        }
        return null;
    }

    private void haul() {
        Scene t = target;
        if (t == null) {
            this.pullClass = 7;
            onAction(6);
            return;
        }
        // The claw waits while the item plays its grab animation (states 11..13).
        int speed = t.state >= 11 && t.state <= 13 ? 0 : 2 * this.pullClass;
        this.length -= speed;
        GameView.carried = speed > 0;
        if (this.length < REST_LENGTH) {
            this.length = REST_LENGTH;
        }
        placeHead();
        if (GameView.carried) {
            this.savedX = this.posX;
            this.savedY = this.posY;
        }
        if (this.length > REST_LENGTH) {
            return;
        }
        if (t.destroyed) {
            onAction(0);
            return;
        }
        GameView.score += t.reward;
        if (t instanceof LootScene) {
            applyPrize();
        }
        t.onAction(6);
        if (GameView.waitScene != null) {
            GameView.waitScene.onAction(1);
        }
        playEffect(5);
        onAction(3);
    }

    private void retract() {
        if (this.pullClass <= 0) {
            this.pullClass = 7;
        }
        this.length -= 2 * this.pullClass;
        if (this.length < REST_LENGTH) {
            this.length = REST_LENGTH;
        }
        placeHead();
        if (this.length == REST_LENGTH) {
            onAction(0);
        }
    }

    /** Runs once when the claw is back from a throw. */
    private void finishThrow() {
        Scene t = target;
        if (t != null) {
            if (t.hasFlag(0x80000040) && !t.destroyed) {
                hookCount++;
            }
            if (t instanceof LootScene) {
                LootScene.rollResult = 0;
            }
        }
        target = null;
        hooking = false;
        GameView.carried = false;
        GameView.bombActive = false;
        if (GameView.blastScene != null) {
            GameView.blastScene.onAction(0);
        }
        // Also ends the level when the last collectibles were destroyed rather than delivered.
        if (t != null && GameView.collectibleCount <= hookCount) {
            GameView.levelFinished = true;
        }
    }

    /**
     * The lucky egg's prize: rolls 2..6 are items 0..4 (the bomb is kept, the others take effect
     * at once and exclude each other), rolls 1, 7, 8 and 10 are curses, 12 paid through reward.
     */
    private static void applyPrize() {
        int roll = LootScene.rollResult;
        LootScene.rollResult = 0;
        LootScene.rollCount++;
        TimerScene.setPopupFrame(roll);
        switch (roll) {
            case 2:
                GameView.itemCounts[0]++;
                GameView.saveRecord("BuNiao_SavaDaoju");
                break;
            case 4:
                GameView.stoneBookActive = true;
                break;
            case 3:
            case 5:
            case 6:
            case 1:
            case 7:
            case 8:
            case 10:
                GameView.cloverActive = roll == 3;
                GameView.strengthActive = roll == 5;
                GameView.diamondActive = roll == 6;
                GameView.shakeOn = roll == 1;
                GameView.bonusOn = roll == 7;
                GameView.comboOn = roll == 8;
                GameView.rushOn = roll == 10;
                break;
            default:
                break;
        }
    }

    /** Head = pivot + length along the current direction (direction in 1/4096). */
    private void placeHead() {
        this.posX = this.spawnX + ((this.length * this.dirX) >> 4);
        this.posY = this.spawnY + ((this.length * this.dirY) >> 4);
    }

    private static void playEffect(int index) {
        if (GameView.sound != null) {
            GameView.sound.playSound(index);
        }
    }
}
