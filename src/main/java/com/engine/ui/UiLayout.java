package com.engine.ui;

import app.game.scene.level.LevelUtil;
import platform.ui.Canvas;
import platform.ui.Image;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Screen layout: frames addressed by (group, frame), each a rect {x, y, w, h} and the images
 * drawn there (one per state, e.g. normal and pressed). Each group belongs to an image set; a
 * set's images are drawn once a UiLayout bound to it is loaded into drawers[set].
 *
 * res.bin entry 0: short groups, per group: byte set, short frames, per frame: short x, y, w, h,
 * byte images, images x UTF asset (without ".png"); then short panels, per panel: short n,
 * n x {short group, short frame, short index}.
 */
public final class UiLayout {
    public static UiLayout[] drawers = new UiLayout[2];
    /** The set of the loading screen's group 45. */
    public static int defaultLayout = 1;

    private static byte[] sets;
    private static short[][][] rects;
    private static String[][][] names;
    private static short[][] panels;

    private int set;
    private Image[][][] images;

    /** Reads the layout once, becomes drawers[0] and loads set 0. */
    public UiLayout() {
        if (rects == null) {
            read();
        }
        drawers[0] = this;
        load();
    }

    private UiLayout(int set) {
        this.set = set;
    }

    public static UiLayout create() {
        return new UiLayout(0);
    }

    public static void bind(UiLayout layout, int set) {
        layout.set = set;
    }

    /** A new {x, y, w, h} of the frame; all zero for a frame the layout lacks. */
    public static short[] getRect(int group, int frame) {
        if (group < 0 || group >= rects.length || frame < 0 || frame >= rects[group].length) {
            return new short[4];
        }
        return rects[group][frame].clone();
    }

    /**
     * Draws image `index` of the frame at its rect (a negative index is image 0, an index past
     * the last is the last), or the rect's outline if it has no image. Nothing while its set is
     * not loaded.
     */
    public static void drawFrame(Canvas g, int group, int frame, int index) {
        if (group < 0 || group >= rects.length || frame < 0 || frame >= rects[group].length) {
            return;
        }
        UiLayout drawer = drawers[sets[group]];
        if (drawer == null || drawer.images == null) {
            return;
        }
        short[] r = rects[group][frame];
        Image[] list = drawer.images[group][frame];
        g.setClip(0, 0, 800, 480);
        if (list.length == 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(r[0], r[1], r[2], 1);
            g.fillRect(r[0], r[1] + r[3] - 1, r[2], 1);
            g.fillRect(r[0], r[1], 1, r[3]);
            g.fillRect(r[0] + r[2] - 1, r[1], 1, r[3]);
            return;
        }
        if (index < 0) {
            index = 0;
        } else if (index >= list.length) {
            index = list.length - 1;
        }
        g.drawImage(list[index], r[0], r[1], 20);
    }

    /** Draws panel p: its list of (group, frame, index). */
    public static void drawPanel(Canvas g, int p) {
        short[] list = panels[p];
        for (int i = 0; i + 2 < list.length; i += 3) {
            drawFrame(g, list[i], list[i + 1], list[i + 2]);
        }
    }

    /** Loads the images of every group in this layout's set. */
    public void load() {
        HashMap<String, Image> loaded = new HashMap<String, Image>();
        images = new Image[rects.length][][];
        for (int group = 0; group < rects.length; group++) {
            images[group] = new Image[rects[group].length][];
            for (int frame = 0; frame < rects[group].length; frame++) {
                String[] list = sets[group] == set ? names[group][frame] : new String[0];
                images[group][frame] = new Image[list.length];
                for (int i = 0; i < list.length; i++) {
                    Image image = loaded.get(list[i]);
                    if (image == null) {
                        image = Image.load(list[i] + ".png");
                        loaded.put(list[i], image);
                    }
                    images[group][frame][i] = image;
                }
            }
        }
    }

    public void release() {
        if (images == null) {
            return;
        }
        HashMap<Image, Boolean> freed = new HashMap<Image, Boolean>();
        for (Image[][] group : images) {
            for (Image[] frame : group) {
                for (Image image : frame) {
                    if (freed.put(image, Boolean.TRUE) == null) {
                        image.dispose();
                    }
                }
            }
        }
        images = null;
    }

    private static void read() {
        try (DataInputStream in = LevelUtil.openEntry("res.bin", 0)) {
            int groups = in.readShort();
            sets = new byte[groups];
            rects = new short[groups][][];
            names = new String[groups][][];
            for (int group = 0; group < groups; group++) {
                sets[group] = in.readByte();
                int frames = in.readShort();
                rects[group] = new short[frames][];
                names[group] = new String[frames][];
                for (int frame = 0; frame < frames; frame++) {
                    rects[group][frame] = new short[]{in.readShort(), in.readShort(), in.readShort(), in.readShort()};
                    names[group][frame] = new String[in.readByte()];
                    for (int i = 0; i < names[group][frame].length; i++) {
                        names[group][frame][i] = in.readUTF();
                    }
                }
            }
            panels = new short[in.readShort()][];
            for (int p = 0; p < panels.length; p++) {
                panels[p] = LevelUtil.readShorts(in);
            }
        } catch (IOException e) {
            throw new RuntimeException("res.bin: layout", e);
        }
    }
}
