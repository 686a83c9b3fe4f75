package app.actor;

import app.game.scene.GameView;
import app.game.scene.level.LevelUtil;
import com.engine.gfx.anim.AnimationIO;
import com.engine.gfx.anim.Renderer;
import com.engine.level.LevelObjects;
import game.camera.Camera;
import platform.ui.Canvas;

/**
 * Base actor: one shell in GameView.actors bound to a level record (27 shorts at
 * LevelUtil.records[LevelUtil.recordOffsets[actorIndex]]). Positions are 8.8 fixed point.
 */
public class Scene {
    public static short[] tempBounds = new short[4];

    public int posX;
    public int posY;
    public int state;
    public int frameIndex;
    public int blinkTimer;
    public Renderer sprite;
    public short[] bounds = new short[4];
    public int variant;
    public int reward;
    public boolean destroyed;
    public int layer;
    public int slot = -1;
    public int actorIndex = -1;
    public int scriptStep = -1;
    public boolean entering;
    public boolean exiting;
    public boolean ending;
    public int flags;
    /** Frames spent in the current state. */
    public int stateTime;

    /** Position at activation, used to move the record bounds with the actor. */
    private int originX;
    private int originY;

    public static void setActorFlags(int actorIndex, int flags) {
        LevelUtil.records[LevelUtil.recordOffsets[actorIndex] + 2] = (short) flags;
    }

    /**
     * Binds this shell to its record. A hidden record (flag 2) is only bound when forced; with no
     * record the shell is bound only on a forced spawn.
     */
    public boolean activate(int slot, int actorIndex, boolean forced) {
        if (actorIndex < 0) {
            if (!forced) {
                return false;
            }
        } else {
            int base = LevelUtil.recordOffsets[actorIndex];
            short[] record = LevelUtil.records;
            if ((record[base + 2] & 2) != 0 && !forced) {
                return false;
            }
            this.flags = record[base + 2] & 0xFFFF;
            this.posX = record[base + 3] << 8;
            this.posY = record[base + 4] << 8;
            this.layer = record[base + 5];
            this.variant = record[base + 6];
            int id = record[base + 1];
            AnimationIO data = id >= 0 && LevelUtil.sprites != null && id < LevelUtil.sprites.length ? LevelUtil.sprites[id] : null;
            this.sprite = data != null ? new Renderer(data) : null;
        }
        this.slot = slot;
        this.actorIndex = actorIndex;
        this.originX = this.posX;
        this.originY = this.posY;
        this.scriptStep = -1;
        this.entering = false;
        this.exiting = false;
        this.ending = false;
        return true;
    }

    public void start() {
        reset();
        loadParams();
    }

    public void reset() {
        dispatchAction(0);
        this.blinkTimer = 0;
        this.reward = 0;
        this.destroyed = false;
        setAnimation(this.variant);
    }

    public void loadParams() {
    }

    public boolean onAction(int n) {
        dispatchAction(n);
        return true;
    }

    protected void dispatchAction(int n) {
        this.state = n;
        this.stateTime = 0;
    }

    /** Shows animation anim from its first frame, so Renderer.ENDED starts clear. */
    public void setAnimation(int anim) {
        this.frameIndex = anim;
        if (this.sprite != null) {
            this.sprite.setIndex(anim);
        }
    }

    public void animate() {
        if (this.sprite != null) {
            this.sprite.update();
        }
        if (this.blinkTimer > 0) {
            this.blinkTimer--;
        }
    }

    /** Counts frames in the current state; false while the actor is hidden (flag 8 clear). */
    public boolean update() {
        this.stateTime++;
        return (this.flags & 8) != 0;
    }

    public void postUpdate() {
        followPlayer();
    }

    public void followPlayer() {
    }

    public void prepare() {
        followPlayer();
        onAction(0);
    }

    /** The claw has touched this actor; only catchable actors take it. */
    public boolean onCaught() {
        return false;
    }

    /** Removes this actor for the rest of the level (the record is hidden so it does not respawn). */
    public void setActive(boolean active) {
        if (this.actorIndex >= 0) {
            setActorFlags(this.actorIndex, LevelUtil.records[LevelUtil.recordOffsets[this.actorIndex] + 2] | 2);
        }
        if (this.slot >= 0 && GameView.actors[this.slot] == this && GameView.deactivateActor(this.slot) != null) {
            onDeactivated();
        }
    }

    public boolean deactivate() {
        return true;
    }

    public void onDeactivated() {
        if (this.sprite != null) {
            this.sprite.release();
            this.sprite = null;
        }
        this.slot = -1;
    }

    /** Current world box {l,t,r,b}: the record bounds moved with the actor. */
    public void loadBounds(short[] out) {
        int dx = (this.posX - this.originX) >> 8;
        int dy = (this.posY - this.originY) >> 8;
        if (this.actorIndex < 0) {
            out[0] = out[2] = (short) (this.posX >> 8);
            out[1] = out[3] = (short) (this.posY >> 8);
            return;
        }
        int base = LevelUtil.recordOffsets[this.actorIndex] + 10;
        out[0] = (short) (LevelUtil.records[base] + dx);
        out[1] = (short) (LevelUtil.records[base + 1] + dy);
        out[2] = (short) (LevelUtil.records[base + 2] + dx);
        out[3] = (short) (LevelUtil.records[base + 3] + dy);
    }

    public boolean hasFlag(int mask) {
        return (this.flags & mask & 0x7FFFFFFF) != 0;
    }

    public short readShort(int id) {
        if (this.actorIndex < 0) {
            return 0;
        }
        return LevelUtil.records[LevelUtil.recordOffsets[this.actorIndex] + (id & 0x3FFF)];
    }

    public void focusCamera() {
        Camera.setView(this.posX >> 8, this.posY >> 8);
    }

    public void setExpression(int e) {
        setAnimation(e);
    }

    public void draw(Canvas g) {
        if (this.sprite != null) {
            if (this.blinkTimer <= 0 || this.blinkTimer % 2 == 0) {
                this.sprite.setPosition((this.posX >> 8) - Camera.scrollX, (this.posY >> 8) - Camera.scrollY);
                this.sprite.draw(g, this.frameIndex);
            }
            Renderer.flush(g);
        }
    }

    /** One step of this actor's script; the levels carry no scripts, so a started one ends. */
    public void runScript() {
        if (this.scriptStep >= 0) {
            this.scriptStep = -1;
        }
    }

    /** Finishes this actor's entrance and counts it off the pending entrances. */
    public void enter() {
        if (this.entering) {
            this.entering = false;
            if (LevelObjects.pendingEnter > 0) {
                LevelObjects.pendingEnter--;
            }
        }
    }

    /** Finishes this actor's exit and counts it off the pending exits. */
    public void exit() {
        if (this.exiting) {
            this.exiting = false;
            if (LevelObjects.pendingExit > 0) {
                LevelObjects.pendingExit--;
            }
        }
    }
}
