package app.game.scene.camera;

import platform.ui.Canvas;

/**
 * The frame clock and the dialog box that opens over the scene: the box grows from its centre
 * over a few frames, is then fully open, and shrinks away again when closed.
 */
public final class CameraUtil {
    /** Frames the box takes to open or to close. */
    private static final int STEPS = 4;

    /** Time of the current frame, in milliseconds. */
    public static long frameTime;
    /** The box {x, y, width, height}, or null when there is none. */
    public static int[] dialogBox;
    /** Whether the box is fully open. */
    public static boolean boxOpen;
    /** How far the box is open, 0..STEPS. */
    private static int step;
    /** 1 while opening, -1 while closing, 0 otherwise. */
    private static int direction;

    private CameraUtil() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** Removes any box at once. */
    public static void reset() {
        dialogBox = null;
        boxOpen = false;
        step = 0;
        direction = 0;
    }

    /** Starts opening a new box and returns it. */
    public static int[] openBox(int x, int y, int width, int height) {
        int[] box = new int[]{x, y, width, height};
        dialogBox = box;
        boxOpen = false;
        step = 0;
        direction = 1;
        return box;
    }

    /** Starts closing the box, if it is the current one. */
    public static void closeBox(int[] box) {
        if (box != null && box == dialogBox) {
            boxOpen = false;
            direction = -1;
        }
    }

    /** Moves an opening or closing box on by one frame. */
    public static void begin() {
        if (direction > 0) {
            if (++step >= STEPS) {
                step = STEPS;
                direction = 0;
                boxOpen = true;
            }
        } else if (direction < 0) {
            if (--step <= 0) {
                reset();
            }
        }
    }

    /** Nothing to prepare before the actors are drawn. */
    public static void prepare() {
    }

    /** The box's translucent fill, over the actors. */
    public static void drawBack(Canvas g) {
        if (dialogBox == null || step <= 0) {
            return;
        }
        int[] r = currentRect();
        g.setClip(0, 0, 800, 480);
        g.fillArgb(r[0], r[1], r[2], r[3], 0xB0000000);
    }

    /** The box's white two-pixel border. */
    public static void drawFront(Canvas g) {
        if (dialogBox == null || step <= 0) {
            return;
        }
        int[] r = currentRect();
        g.setClip(0, 0, 800, 480);
        g.setColor(0xFFFFFF);
        g.fillRect(r[0], r[1], r[2], 2);
        g.fillRect(r[0], r[1] + r[3] - 2, r[2], 2);
        g.fillRect(r[0], r[1], 2, r[3]);
        g.fillRect(r[0] + r[2] - 2, r[1], 2, r[3]);
    }

    /** The box scaled about its centre by how far it is open. */
    private static int[] currentRect() {
        int width = dialogBox[2] * step / STEPS;
        int height = dialogBox[3] * step / STEPS;
        return new int[]{dialogBox[0] + (dialogBox[2] - width) / 2, dialogBox[1] + (dialogBox[3] - height) / 2, width, height};
    }
}
