package com.game.map;

import app.game.scene.level.LevelUtil;
import com.engine.gfx.anim.AnimationIO;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The tile map of a level: its size in 16-pixel tiles and up to three layers (background,
 * objects, items), plus the tables that turn a cell value into a (drawer, frame) pair.
 *
 * map.bin: int offset[levels] from the file start, then per level: short width, short height
 * (tiles), byte layerCount, layerCount x width*height bytes, then four byte tables (short length,
 * bytes): tileMap, tileMain, itemInfos, itemMain.
 */
public final class MapData {
    private static MapData instance;

    /** The drawers the tile tables point into. */
    public static AnimationIO[] m_spriteDrawers;

    public int m_width;
    public int m_height;
    public int m_layerCount;
    public int m_widthInPixels;
    public int m_heightInPixels;
    public byte[] m_backgroundLayer;
    public byte[] m_objectLayer;
    public byte[] m_itemLayer;
    public byte[] m_tileMap;
    public byte[] m_tileMain;
    public byte[] m_itemInfos;
    public byte[] m_itemMain;

    public static MapData getInstance() {
        if (instance == null) {
            instance = new MapData();
        }
        return instance;
    }

    public void load(int level, String file) {
        try (DataInputStream in = LevelUtil.openEntry(file, level)) {
            m_width = in.readShort();
            m_height = in.readShort();
            m_layerCount = in.readByte();
            m_widthInPixels = m_width * 16;
            m_heightInPixels = m_height * 16;
            byte[][] layers = new byte[3][];
            for (int i = 0; i < m_layerCount; i++) {
                layers[i] = readBytes(in, m_width * m_height);
            }
            m_backgroundLayer = layers[0];
            m_objectLayer = layers[1];
            m_itemLayer = layers[2];
            m_tileMap = readBytes(in, in.readShort());
            m_tileMain = readBytes(in, in.readShort());
            m_itemInfos = readBytes(in, in.readShort());
            m_itemMain = readBytes(in, in.readShort());
        } catch (IOException e) {
            throw new RuntimeException(file + ": map " + level, e);
        }
    }

    /** Frees the layers; with all, also the tile tables and drawers. The size stays. */
    public void unload(boolean all) {
        m_backgroundLayer = null;
        m_objectLayer = null;
        m_itemLayer = null;
        if (all) {
            m_tileMap = null;
            m_tileMain = null;
            m_itemInfos = null;
            m_itemMain = null;
            m_spriteDrawers = null;
        }
    }

    /** The item layer's value at tile x, y, or -1 where there is none. */
    public int getItem(int x, int y) {
        if (m_itemLayer == null || x < 0 || y < 0 || x >= m_width || y >= m_height) {
            return -1;
        }
        return m_itemLayer[y * m_width + x];
    }

    private static byte[] readBytes(DataInputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        in.readFully(data);
        return data;
    }
}
