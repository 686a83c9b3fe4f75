package app.game.scene;

import android.content.DialogInterface;

/**
 * Skip-level dialog, cancel: the level is lost (state 13), and the dialog may be offered again
 * next time.
 */
public final class CancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        GameView.nextState = 13;
        GameView.backgroundStarted = false;
    }
}
