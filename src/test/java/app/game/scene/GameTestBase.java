/*
 * Runs the game under Robolectric on an 800x480 mdpi landscape screen, so the view matches the
 * 800x480 back buffer and touch coordinates map one to one. Setup builds the Activity, takes the
 * first child of its content view as the GameView and stops the game's own thread, so frames
 * advance only when a test calls frames(). tap, key and untilState all step through frames, since
 * queued input reaches the game one event per frame.
 */
package app.game.scene;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.input.InputState;
import game.sms.LJXWS_MMSMS;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts the Activity, then runs the game's frames on the test thread, one at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public abstract class GameTestBase {
    protected ActivityController<LJXWS_MMSMS> controller;
    protected GameView view;

    @Before
    public void launch() throws InterruptedException {
        // Gives every media source a 60000 ms duration and no preparation delay, so the shadowed
        // players SoundManager uses can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        controller = Robolectric.buildActivity(LJXWS_MMSMS.class).setup();
        view = (GameView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // From here the test thread alone drives frames.
        stopGameThread();
    }

    @After
    public void close() throws InterruptedException {
        stopGameThread();
        // The field is static, so it is cleared before the next test launches its own thread.
        GameView.gameThread = null;
    }

    protected static void stopGameThread() throws InterruptedException {
        Thread thread = GameView.gameThread;
        GameView.suspended = true;
        GameView.running = false;
        if (thread != null) {
            // Bounded so a loop that does not end cannot hang the test.
            thread.join(2000);
        }
    }

    /** Runs n frames of the game loop, with what the UI thread posts in between. */
    protected void frames(int n) {
        for (int i = 0; i < n; i++) {
            InputState.update();
            view.serviceRepaints();
            // Runs what was posted to the UI thread, such as the redraw serviceRepaints asked for.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The music player SoundManager holds, or null when no track plays. */
    protected static android.media.MediaPlayer music() {
        try {
            java.lang.reflect.Field field = com.game.sound.SoundManager.class.getDeclaredField("m_mediaPlayer");
            field.setAccessible(true);
            return (android.media.MediaPlayer) field.get(GameView.sound);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected void untilState(int wanted, int maxFrames) {
        // nextState must match too, so a screen still waiting to change is not taken as reached;
        // after maxFrames the assert fails.
        for (int i = 0; i < maxFrames && !(GameView.state == wanted && GameView.nextState == wanted); i++) {
            frames(1);
        }
        assertEquals(wanted, GameView.state);
    }

    protected void tap(int x, int y) {
        long t = android.os.SystemClock.uptimeMillis();
        // Two frames follow each event: serviceRepaints hands over one queued event per frame, so
        // the game gets a frame to act on it.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        frames(2);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(2);
    }

    protected void tap(short[] rect) {
        // Taps the centre of an {x, y, width, height} box: {100, 200, 60, 40} gives (130, 220).
        tap(rect[0] + rect[2] / 2, rect[1] + rect[3] / 2);
    }

    protected void key(int keyCode) {
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        frames(2);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frames(2);
    }
}
