package app.game.scene;

/**
 * Shows the skip-level dialog; posted to the UI thread.
 */
public final class DialogTask implements Runnable {
    @Override
    public void run() {
        GameView.showSkipLevelDialog();
    }
}
