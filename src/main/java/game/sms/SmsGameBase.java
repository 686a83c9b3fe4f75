/*
 * Abstract base that stores the most recently constructed instance in a static field and forwards
 * order requests to a held LJXWS_MMSMS object. setGame must run before orderItem can reach that
 * object.
 */
package game.sms;

import java.util.HashMap;


public abstract class SmsGameBase {
    private LJXWS_MMSMS game;
    private final HashMap cache;
    public static SmsGameBase instance;
    
    protected SmsGameBase() {
        instance = this;
        cache = new HashMap();
    }
    
    protected abstract void setup();
    
    public final void setGame(LJXWS_MMSMS game) {
        this.game = game;
    }
    
    public final boolean orderItem(String texts) throws GameException {
        return game.orderItem(texts);
    }
    
    protected abstract void onCreate();
    
    protected abstract void onResult();
    
    public final void release() {
        // The static current field is cleared first; the game's onResult call is skipped when no
        // game was set.
        LJXWS_MMSMS.current = null;
        if(game != null)
            game.onResult();
    }
    
    public final LJXWS_MMSMS getGame() {
        return game;
    }
}
