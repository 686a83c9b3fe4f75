package platform.ui;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import game.sms.LJXWS_MMSMS;

import java.util.ArrayDeque;

/**
 * A J2ME-style game screen on an Android View. The game thread calls serviceRepaints() once a
 * frame: it paints into an 800x480 back buffer, asks for a redraw and delivers at most one queued
 * input event. The UI thread only queues input and shows the back buffer, scaled to fit the view
 * and centred with black bars.
 */
public abstract class BaseCanvas extends View {
    private static final int WIDTH = 800;
    private static final int HEIGHT = 480;
    private static final int KEY_DOWN = 0;
    private static final int KEY_UP = 1;
    private static final int POINTER_DOWN = 2;
    private static final int POINTER_UP = 3;
    private static final int POINTER_DRAG = 4;

    /** The back buffer; painting into it and showing it both hold its lock. */
    private final Image buffer = Image.create(WIDTH, HEIGHT);
    private final Canvas screen = buffer.getGraphics();
    /** Input waiting for the game thread, each {type, a, b}. */
    private final ArrayDeque<int[]> events = new ArrayDeque<int[]>();
    private final Paint blitPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect source = new Rect(0, 0, WIDTH, HEIGHT);
    /** Where the back buffer lands in the view; used on the UI thread only. */
    private final Rect target = new Rect();

    public BaseCanvas() {
        super(LJXWS_MMSMS.instance);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    protected abstract void paint(Canvas g);

    public abstract void keyPressed(int key);

    public abstract void keyReleased(int key);

    protected abstract void pointerPressed(int x, int y);

    protected abstract void pointerReleased(int x, int y);

    protected abstract void pointerDragged(int x, int y);

    public abstract void onPause();

    public abstract void onResume();

    /**
     * One frame, on the game thread: paint, ask for a redraw, then hand over one queued input
     * event, so that it lands between two frames as the game's input sampling expects.
     */
    public final void serviceRepaints() {
        synchronized (buffer) {
            screen.setClip(0, 0, WIDTH, HEIGHT);
            paint(screen);
        }
        postInvalidate();
        int[] event;
        synchronized (events) {
            event = events.pollFirst();
        }
        if (event != null) {
            switch (event[0]) {
                case KEY_DOWN:
                    keyPressed(event[1]);
                    break;
                case KEY_UP:
                    keyReleased(event[1]);
                    break;
                case POINTER_DOWN:
                    pointerPressed(event[1], event[2]);
                    break;
                case POINTER_UP:
                    pointerReleased(event[1], event[2]);
                    break;
                default:
                    pointerDragged(event[1], event[2]);
                    break;
            }
        }
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        placeBuffer();
        canvas.drawColor(0xFF000000);
        synchronized (buffer) {
            canvas.drawBitmap(buffer.bitmap, source, target, blitPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        placeBuffer();
        int x = (int) ((event.getX() - target.left) * WIDTH / target.width());
        int y = (int) ((event.getY() - target.top) * HEIGHT / target.height());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                queue(POINTER_DOWN, x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                queue(POINTER_DRAG, x, y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                queue(POINTER_UP, x, y);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int key = gameKey(keyCode);
        if (key == 0) {
            return super.onKeyDown(keyCode, event);
        }
        if (event.getRepeatCount() == 0) {
            queue(KEY_DOWN, key, 0);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int key = gameKey(keyCode);
        if (key == 0) {
            return super.onKeyUp(keyCode, event);
        }
        queue(KEY_UP, key, 0);
        return true;
    }

    /** Game key codes: 1-5 up, down, left, right, fire; 6 menu; 7 back; '0'-'9', '*', '#'. */
    private static int gameKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return 1;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 2;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 3;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 4;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return 5;
            case KeyEvent.KEYCODE_MENU:
                return 6;
            case KeyEvent.KEYCODE_BACK:
                return 7;
            case KeyEvent.KEYCODE_STAR:
                return '*';
            case KeyEvent.KEYCODE_POUND:
                return '#';
            default:
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    return '0' + keyCode - KeyEvent.KEYCODE_0;
                }
                return 0;
        }
    }

    /** A drag replaces a drag still waiting at the end of the queue, so moves cannot pile up. */
    private void queue(int type, int a, int b) {
        synchronized (events) {
            int[] last = events.peekLast();
            if (type == POINTER_DRAG && last != null && last[0] == POINTER_DRAG) {
                last[1] = a;
                last[2] = b;
            } else {
                events.addLast(new int[]{type, a, b});
            }
        }
    }

    /** The largest 5:3 rectangle centred in the view (the whole buffer size before layout). */
    private void placeBuffer() {
        int viewW = getWidth();
        int viewH = getHeight();
        if (viewW <= 0 || viewH <= 0) {
            target.set(0, 0, WIDTH, HEIGHT);
            return;
        }
        int w = viewW;
        int h = viewW * HEIGHT / WIDTH;
        if (h > viewH) {
            h = viewH;
            w = viewH * WIDTH / HEIGHT;
        }
        int left = (viewW - w) / 2;
        int top = (viewH - h) / 2;
        target.set(left, top, left + w, top + h);
    }
}
