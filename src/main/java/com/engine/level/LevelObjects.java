package com.engine.level;

import app.actor.Scene;
import app.game.scene.GameView;
import app.game.scene.level.LevelUtil;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The level's counters, scripts and dialog texts (res.bin entries 22..41). This game's levels
 * carry none of them, but the tables are read and kept as the engine expects.
 *
 * Entry: short n, n x {byte type, int value} counters; short n, n x {short length, shorts}
 * scripts; short n, n x {UTF text, short length, shorts (sign triples: position, kind, value)}.
 */
public final class LevelObjects {
    public static int[] counters;
    public static byte[] counterTypes;
    public static short[] scripts;
    public static int[] scriptOffsets;
    public static String[] texts;
    public static short[][] signs;
    public static boolean active;
    public static int pendingEnter;
    public static int pendingExit;
    /** The actor whose entrance or exit is pending. */
    public static Scene owner;

    public static void create() {
        counters = new int[0];
        counterTypes = new byte[0];
        scripts = new short[0];
        scriptOffsets = new int[0];
        texts = new String[0];
        signs = new short[0][];
    }

    public static void load(int lvl) {
        try (DataInputStream in = LevelUtil.openEntry("res.bin", 22 + lvl)) {
            int count = in.readShort();
            counters = new int[count];
            counterTypes = new byte[count];
            for (int i = 0; i < count; i++) {
                counterTypes[i] = in.readByte();
                counters[i] = in.readInt();
            }
            short[][] parts = new short[in.readShort()][];
            scriptOffsets = new int[parts.length];
            int total = 0;
            for (int i = 0; i < parts.length; i++) {
                parts[i] = LevelUtil.readShorts(in);
                scriptOffsets[i] = total;
                total += parts[i].length;
            }
            scripts = new short[total];
            for (int i = 0; i < parts.length; i++) {
                System.arraycopy(parts[i], 0, scripts, scriptOffsets[i], parts[i].length);
            }
            texts = new String[in.readShort()];
            signs = new short[texts.length][];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readUTF();
                signs[i] = LevelUtil.readShorts(in);
            }
        } catch (IOException e) {
            throw new RuntimeException("res.bin: objects of level " + lvl, e);
        }
        owner = null;
    }

    public static boolean enterDone() {
        return pendingEnter <= 0;
    }

    public static boolean exitDone() {
        return pendingExit <= 0;
    }

    public static Scene findActor(short id) {
        return id < 0 ? null : GameView.getActor(id);
    }
}
