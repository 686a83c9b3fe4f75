package game.sms;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import app.game.scene.GameView;

/**
 * The game's only Activity: a full-screen GameView. The game runs on GameView's own thread.
 */
public final class LJXWS_MMSMS extends Activity {
    public static LJXWS_MMSMS instance;
    /** Posts work to the UI thread (dialogs, the billing stand-in). */
    public static Handler handler;
    public static SmsGameBase current;
    /**
     * The view hands the game 800x480 coordinates already, so the game's
     * screenWidth * x / designWidth scaling is one to one.
     */
    public static int screenWidth = 800;
    public static int screenHeight = 480;
    public static int designWidth = 800;
    public static int designHeight = 480;
    private GameView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        view = new GameView();
        setContentView(view);
        view.requestFocus();
    }

    /** Stops the game thread and waits a little for it, so a quick resume never runs two. */
    @Override
    protected void onPause() {
        super.onPause();
        Thread gameThread = GameView.gameThread;
        view.onPause();
        if (gameThread != null && gameThread != Thread.currentThread()) {
            try {
                gameThread.join(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
    }

    /** Keys reach the view when it has focus; without focus they are passed on to it here. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!view.isFocused() && view.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!view.isFocused() && view.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** Direct SMS orders are not offered: every order is refused. */
    public boolean orderItem(String texts) throws GameException {
        return false;
    }

    public void onResult() {
        current = null;
    }

    /** Ends the game (called on the game thread once its loop has stopped). */
    public void exit() {
        if (GameView.sound != null) {
            GameView.sound.stopMusic();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /** Opens a web address; an empty or unknown one throws, and callers ignore that. */
    public void execute(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** Asks the game loop to stop; it then calls exit(). */
    public void quit() {
        GameView.running = false;
    }
}
