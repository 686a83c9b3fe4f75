package app.game.scene;

/**
 * Runs on a "Background" thread and hands the skip-level dialog to the UI thread.
 */
public final class BackgroundTask implements Runnable {
    @Override
    public void run() {
        GameView.postSkipLevelDialog();
    }
}
