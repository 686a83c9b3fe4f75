package app.game.scene.store;

/**
 * Best scores kept by name, one int record each in the RecordStore.
 */
public final class ScoreStore {

    private ScoreStore() {
    }

    /** Records a score under the name, if it beats the one kept there. */
    public static void submit(String name, int score) {
        if (RecordStore.exists(name) && report(name, score) >= score) {
            return;
        }
        RecordStore store = RecordStore.getInstance();
        store.openWrite(name);
        store.writeInt(score);
        store.closeWrite();
    }

    /** The score kept under the name, or fallback when there is none. */
    public static int report(String name, int fallback) {
        if (!RecordStore.exists(name)) {
            return fallback;
        }
        RecordStore store = RecordStore.getInstance();
        store.openRead(name);
        int score = store.readInt();
        store.closeRead();
        return score;
    }
}
