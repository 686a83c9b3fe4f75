package app.game.scene;

import android.content.DialogInterface;

/**
 * Skip-level dialog, confirm: orders product 7, "finish this level".
 */
public final class ConfirmListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        GameView.purchaseState.setState((byte) 7);
    }
}
