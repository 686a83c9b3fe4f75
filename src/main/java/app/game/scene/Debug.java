package app.game.scene;

/**
 * Debug switches, the count of active actors and checks of the actor lists.
 */
public final class Debug {
    public static boolean enabled = false;
    public static boolean showLogo = true;
    public static int activeActors;

    private Debug() {
    }

    /** Throws IllegalStateException with the message when ok is false. */
    public static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }

    /** Prints the message while debugging is enabled. */
    public static void log(String message) {
        if (enabled) {
            System.out.println(message);
        }
    }

    /** Counts one more active actor. */
    public static void countActive() {
        activeActors++;
        log(" ++ _active_actors_count " + activeActors);
    }
}
