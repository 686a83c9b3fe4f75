package com.engine.gfx.anim;

import app.game.scene.GameView;
import app.game.scene.level.LevelUtil;
import platform.ui.Canvas;
import platform.ui.Image;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One loaded animation: the frames (regions of its sheet) and the actions (frame sequences) of
 * one sprite id. The statics load and release animations by id from animation.bin.
 *
 * animation.bin (big-endian): int offset[spriteCount] (from the file start), then per id: UTF
 * sheet asset, short frameCount, frameCount x {sx, sy, w, h, ox, oy} (ox/oy = top-left
 * corner relative to the anchor), short actionCount, per action: byte loop, short steps,
 * steps x {short frame, byte ticks}.
 */
public final class AnimationIO {
    /** The sheets by sprite id; GameView points it at the set in use before drawing. */
    public static Image[] sheets;

    public int id;
    public short[] frames;
    public short[][] actions;
    public byte[][] ticks;
    public boolean[] loops;

    public static int[] levelAnimations(int lvl) {
        short[] used = LevelUtil.levelSprites[lvl];
        boolean[] seen = new boolean[LevelUtil.spriteCount];
        int count = 0;
        for (int i = 0; i < used.length; i++) {
            if (!seen[used[i]]) {
                seen[used[i]] = true;
                count++;
            }
        }
        int[] ids = new int[count];
        count = 0;
        for (int i = 0; i < seen.length; i++) {
            if (seen[i]) {
                ids[count++] = i;
            }
        }
        return ids;
    }

    public static void load(String file, int[] ids, AnimationIO[] sprites, Image[] sheets) {
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            if (sprites[id] != null) {
                continue;
            }
            try (DataInputStream in = LevelUtil.openEntry(file, id)) {
                String sheet = in.readUTF();
                sprites[id] = read(id, in);
                if (sheets[id] == null) {
                    sheets[id] = Image.load(sheet);
                }
            } catch (IOException e) {
                throw new RuntimeException(file + ": animation " + id, e);
            }
        }
    }

    public static void release(int[] ids, AnimationIO[] sprites, Image[] sheets) {
        if (ids == null) {
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            if (sprites[id] != null) {
                sprites[id].release();
                sprites[id] = null;
            }
            if (sheets[id] != null) {
                sheets[id].dispose();
                sheets[id] = null;
            }
        }
    }

    private static AnimationIO read(int id, DataInputStream in) throws IOException {
        AnimationIO a = new AnimationIO();
        a.id = id;
        a.frames = new short[in.readShort() * 6];
        for (int i = 0; i < a.frames.length; i++) {
            a.frames[i] = in.readShort();
        }
        int count = in.readShort();
        a.actions = new short[count][];
        a.ticks = new byte[count][];
        a.loops = new boolean[count];
        for (int i = 0; i < count; i++) {
            a.loops[i] = in.readByte() != 0;
            int steps = in.readShort();
            a.actions[i] = new short[steps];
            a.ticks[i] = new byte[steps];
            for (int k = 0; k < steps; k++) {
                a.actions[i][k] = in.readShort();
                a.ticks[i][k] = in.readByte();
            }
        }
        return a;
    }

    public void release() {
        frames = null;
        actions = null;
        ticks = null;
        loops = null;
    }

    /** Draws frame `frame` with its anchor at x, y; an empty (0-sized) frame draws nothing. */
    public void drawSprite(Canvas g, int frame, int x, int y, byte transform) {
        Image sheet = sheets == null || id >= sheets.length ? null : sheets[id];
        if (sheet == null || frames == null || frame < 0 || frame * 6 >= frames.length) {
            return;
        }
        int f = frame * 6;
        int w = frames[f + 2];
        int h = frames[f + 3];
        if (w <= 0 || h <= 0) {
            return;
        }
        // A mirrored frame keeps its box on the other side of the anchor.
        int ox = transform == 2 ? -w - frames[f + 4] : frames[f + 4];
        GameView.getTileDrawer().drawImage(g, sheet, frames[f], frames[f + 1], w, h, x + ox, y + frames[f + 5], transform);
    }
}
