package app.game.scene;

/**
 * Loads a level step by step until the progress reaches 100.
 */
public final class LoaderThread extends Thread {
    @Override
    public void run() {
        try {
            while (GameView.loadStep() < 100) {
                Thread.yield();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
