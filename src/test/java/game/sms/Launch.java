/*
 * Drives the game activity from command-line properties. run() seeds the files directory if asked,
 * launches LJXWS_MMSMS, and dispatches each parsed step to advance, tap, key, shot or dialog. It
 * then pauses and stops the activity and copies the files back. Every step advances the main
 * looper through advance(), which calls report() on each pass. The last* fields hold the values
 * report() has already printed, so each change prints once.
 */
package game.sms;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.game.scene.GameView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launcher: starts the game on an 800x480 landscape screen and runs the steps of
 * -Dsteps="STEP;STEP;...": wait MS, tap X Y, key NAME, shot NAME, dialog yes|no, pause, resume.
 * -Ddata=DIR copies the app's private files from DIR before the launch and back after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private ActivityController<LJXWS_MMSMS> controller;
    /**
     * lastState starts at -1, so the first report() prints the state reached at launch.
     */
    private int lastState = -1, lastScore, lastGold;
    private AlertDialog lastDialog;
    private CharSequence lastToast;

    @Test
    public void run() throws Exception {
        // Gives every media data source a 60 000 ms duration with no preparation delay, so the
        // game's music can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        String data = System.getProperty("data", "");
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // An empty data property, which is the default, skips the copy in both directions.
        if (!data.isEmpty()) {
            copy(new File(data), files);
        }
        controller = Robolectric.buildActivity(LJXWS_MMSMS.class).setup();
        // Score and gold are baselined after launch, so only changes made during the steps are
        // printed.
        lastScore = GameView.score;
        lastGold = GameView.gold;
        // Without a steps property the run only waits 3000 ms. Steps split on ';' and their words
        // on whitespace, so "tap 100 200" gives a = {tap, 100, 200}. An empty step, as between
        // ';;', gives a[0] = "" and is skipped silently.
        for (String step : System.getProperty("steps", "wait 3000").split(";")) {
            String[] a = step.trim().split("\\s+");
            System.out.println("> " + step.trim());
            switch (a[0]) {
                case "wait": advance(Long.parseLong(a[1])); break;
                case "tap": tap(Integer.parseInt(a[1]), Integer.parseInt(a[2])); break;
                case "key": key(a[1]); break;
                case "shot": shot(a[1]); break;
                case "dialog": dialog(a[1]); break;
                // Pause and resume each give the looper 100 ms to run what the lifecycle change
                // posts.
                case "pause": controller.pause(); advance(100); break;
                case "resume": controller.resume(); advance(100); break;
                default: if (!a[0].isEmpty()) System.out.println("unknown step: " + step);
            }
        }
        // The activity is paused, stopped and the looper advanced before the copy back, so files
        // written in those callbacks are included.
        controller.pause().stop();
        advance(100);
        if (!data.isEmpty()) {
            copy(files, new File(data));
        }
    }

    /**
     * The do-while makes at least one pass even for 0 ms. The loop ends on wall-clock time, while
     * each pass moves the looper clock 20 ms and sleeps 5 ms. So "wait 100" makes up to about 20
     * passes and up to about 400 ms of looper time.
     */
    private void advance(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
            report();
        } while (System.currentTimeMillis() < end);
    }

    private void report() {
        if (GameView.state != lastState) {
            System.out.println("state " + lastState + " -> " + GameView.state);
            lastState = GameView.state;
        }
        if (GameView.score != lastScore) {
            System.out.println("score " + lastScore + " -> " + GameView.score);
            lastScore = GameView.score;
        }
        if (GameView.gold != lastGold) {
            System.out.println("gold " + lastGold + " -> " + GameView.gold);
            lastGold = GameView.gold;
        }
        // The latest dialog stays the same object until another is shown. The identity check
        // against lastDialog therefore prints each dialog once, and only while it is showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("dialog: " + shadow.getTitle() + " | " + shadow.getMessage());
            lastDialog = dialog;
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // Toasts compare by text, so a new toast with the same text as the previous one is not
        // printed.
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
            lastToast = toast;
        }
    }

    /**
     * Returns the first child of the content frame, which tap() dispatches touches to; returns
     * null if the content view is not a ViewGroup.
     */
    private View gameView() {
        return controller.get().findViewById(android.R.id.content) instanceof android.view.ViewGroup g
                ? g.getChildAt(0) : null;
    }

    private void tap(int x, int y) throws InterruptedException {
        View view = gameView();
        // Maps 800x480 coordinates into the view with one uniform scale and centred margins. For a
        // 1600x800 view, scale = min(2, 1.667) = 1.667 and the used width is 1333. That gives vx ≈
        // 133 + 1.667x and vy = 1.667y.
        float scale = Math.min(view.getWidth() / 800f, view.getHeight() / 480f);
        float vx = (view.getWidth() - 800 * scale) / 2 + x * scale;
        float vy = (view.getHeight() - 480 * scale) / 2 + y * scale;
        long t = android.os.SystemClock.uptimeMillis();
        // Down and up share the down time t, with up stamped 100 ms later. The looper runs 150 ms
        // after each event, so the game handles the press before the release.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
        advance(150);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, vx, vy, 0));
        advance(150);
    }

    private void key(String name) throws InterruptedException {
        // name is the part after KEYCODE_, so "key BACK" sends KEYCODE_BACK; keys go through the
        // activity rather than the game view.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        advance(150);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        advance(150);
    }

    private void dialog(String answer) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("no dialog to answer");
            return;
        }
        // "yes" clicks the positive button; any other answer clicks the negative one.
        dialog.getButton(answer.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        advance(150);
    }

    private void shot(String name) throws Exception {
        View decor = controller.get().getWindow().getDecorView();
        // Renders the decor view at its current size into an ARGB bitmap; the native graphics mode
        // makes the drawn pixels real.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and ".png" is appended to the name.
        File file = new File("target/shots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot " + file);
    }

    /**
     * Copies recursively, replacing files of the same name and leaving files that exist only in
     * the target untouched. If from cannot be listed, nothing is copied, but to is still created.
     */
    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        File[] list = from.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) {
                copy(f, new File(to, f.getName()));
            } else {
                Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
