package app.game.scene.level;

import app.game.scene.GameView;
import com.engine.gfx.anim.AnimationIO;
import com.engine.level.LevelObjects;
import platform.ui.Image;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The level tables of res.bin: the globals read once by init() and the actor records of the
 * level loaded by loadLevel().
 *
 * Every .bin file starts with a table of int offsets from the file start, one per entry. res.bin
 * entries: 0 layout (UiLayout), 1 globals, 2..21 levels 0..19, 22..41 level objects 0..19
 * (LevelObjects).
 * Globals: short spriteCount; short n, n bytes class id -> actor type; short n, n x {short colour
 * index, short font index} text styles; short levels, per level short n, n sprite ids.
 * Level: byte sceneFlags, short currentLayer, short actorCount, short recordSize, actorCount
 * records of recordSize shorts, then four short arrays (short length, shorts): triggerData,
 * triggerOffsets, pathData, pathOffsets.
 */
public final class LevelUtil {
    private static LevelUtil instance;
    private static byte[] types;

    public static int spriteCount;
    public static AnimationIO[] sprites;
    public static Image[] sheets;
    public static short[][] levelSprites;
    public static short[][] textStyles;
    public static AnimationIO[] logoSprites;
    public static Image[] logoSheets;
    public static int actorCount;
    public static int[] recordOffsets;
    public static short[] records;
    public static int sceneFlags;
    public static short currentLayer = -1;
    public static short[] triggerData;
    public static short[] triggerOffsets;
    public static short[] pathData;
    public static short[] pathOffsets;

    public static LevelUtil getInstance() {
        if (instance == null) {
            instance = new LevelUtil();
        }
        return instance;
    }

    public static void init() {
        try (DataInputStream in = openEntry("res.bin", 1)) {
            spriteCount = in.readShort();
            sprites = new AnimationIO[spriteCount];
            sheets = new Image[spriteCount];
            types = new byte[in.readShort()];
            in.readFully(types);
            textStyles = new short[in.readShort()][];
            for (int i = 0; i < textStyles.length; i++) {
                textStyles[i] = new short[]{in.readShort(), in.readShort()};
            }
            levelSprites = new short[in.readShort()][];
            for (int i = 0; i < levelSprites.length; i++) {
                levelSprites[i] = readShorts(in);
            }
        } catch (IOException e) {
            throw new RuntimeException("res.bin: globals", e);
        }
        logoSprites = new AnimationIO[1];
        logoSheets = new Image[1];
    }

    /** The actor type of a record's class id, or -1 for an unknown id. */
    public static int typeOf(int classId) {
        return classId >= 0 && classId < types.length ? types[classId] : -1;
    }

    public static void loadLevel(int lvl) {
        try (DataInputStream in = openEntry("res.bin", 2 + lvl)) {
            sceneFlags = in.readByte();
            currentLayer = in.readShort();
            actorCount = in.readShort();
            int size = in.readShort();
            recordOffsets = new int[actorCount];
            records = new short[actorCount * size];
            for (int i = 0; i < actorCount; i++) {
                recordOffsets[i] = i * size;
            }
            for (int i = 0; i < records.length; i++) {
                records[i] = in.readShort();
            }
            triggerData = readShorts(in);
            triggerOffsets = readShorts(in);
            pathData = readShorts(in);
            pathOffsets = readShorts(in);
        } catch (IOException e) {
            throw new RuntimeException("res.bin: level " + lvl, e);
        }
        GameView.actorSlots = new short[actorCount];
        Arrays.fill(GameView.actorSlots, (short) -1);
        GameView.actorMasks = new long[actorCount];
        LevelObjects.load(lvl);
    }

    /** Opens `file` at its entry `entry` (the offset stored at 4 * entry). */
    public static DataInputStream openEntry(String file, int entry) throws IOException {
        DataInputStream in = GameView.openStream(file);
        skip(in, 4 * entry);
        skip(in, in.readInt() - 4 * entry - 4);
        return in;
    }

    private static void skip(DataInputStream in, int n) throws IOException {
        while (n > 0) {
            int skipped = in.skipBytes(n);
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            n -= skipped;
        }
    }

    /** A short array stored as its short length and then its values. */
    public static short[] readShorts(DataInputStream in) throws IOException {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }
}
