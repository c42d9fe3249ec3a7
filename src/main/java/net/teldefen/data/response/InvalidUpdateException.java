/*
 * Checked exception carrying only a message, with no cause or extra fields.
 */
package net.teldefen.data.response;

public class InvalidUpdateException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidUpdateException(String message) {
	super(message);
    }
}
