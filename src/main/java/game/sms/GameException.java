/*
 * Checked exception with no members of its own; orderItem declares it.
 */
package game.sms;

public final class GameException extends Exception {
    
}
