package com.engine.gfx.anim;

import platform.ui.Canvas;

/**
 * Plays the actions of one AnimationIO: a current action, its step and tick count, and a status
 * word whose bit 4 says a non-looping action has played through (its last frame then holds).
 */
public final class Renderer {
    /** Status bit: the current action has ended. */
    public static final int ENDED = 4;
    /** Mode bit: play every action once and hold its last frame. */
    public static final int ONCE = 8;

    private AnimationIO anim;
    private int x;
    private int y;
    private int action;
    private int step;
    private int tick;
    private int status;
    private int mode;
    private byte transform;

    public Renderer(AnimationIO anim) {
        this(anim, 0, 0, (byte) 0);
    }

    public Renderer(AnimationIO anim, int x, int action, byte mode) {
        this.anim = anim;
        this.x = x;
        this.mode = mode;
        select(action);
    }

    /** Resets the clip that drawing may have narrowed. */
    public static void flush(Canvas g) {
        g.setClip(0, 0, 800, 480);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean hasStatus(int flag) {
        return (status & flag) != 0;
    }

    /** A negative index mirrors the drawing; otherwise it restarts action `index`. */
    public void setIndex(int index) {
        if (index < 0) {
            transform = 2;
        } else {
            transform = 0;
            action = -1;
            select(index);
        }
    }

    /** Advances the current action by one tick. */
    public void update() {
        if (anim == null || anim.actions == null || (status & ENDED) != 0) {
            return;
        }
        byte[] ticks = anim.ticks[action];
        if (ticks.length == 0 || ++tick < ticks[step]) {
            return;
        }
        tick = 0;
        if (step + 1 < ticks.length) {
            step++;
        } else if (anim.loops[action] && (mode & ONCE) == 0) {
            step = 0;
        } else {
            status |= ENDED;
        }
    }

    public void draw(Canvas g) {
        if (anim == null || anim.actions == null) {
            return;
        }
        short[] frames = anim.actions[action];
        if (frames.length > 0) {
            anim.drawSprite(g, frames[step], x, y, transform);
        }
    }

    /** Draws action `n`, starting it first if it is not the current one. */
    public void draw(Canvas g, int n) {
        select(n);
        draw(g);
    }

    public void release() {
        anim = null;
    }

    /** Makes `n` the current action (the last one if n is past the end), restarting it on a change. */
    private void select(int n) {
        if (anim == null || anim.actions == null) {
            return;
        }
        if (n >= anim.actions.length) {
            n = anim.actions.length - 1;
        }
        if (n < 0) {
            n = 0;
        }
        if (n != action || action < 0) {
            action = n;
            step = 0;
            tick = 0;
            status = 0;
        }
    }
}
