/*
 * Checked exception with only a message, thrown for example when a session is asked to cancel an
 * unknown order.
 */
package net.teldefen.data.response;

public class InvalidOrderException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidOrderException(String message) {
	super(message);
    }
}
