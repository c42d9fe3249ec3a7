/*
 * A checked exception that carries only a message.
 */
package net.teldefen.monterey;

public class UnknownRequestTypeException extends Exception {
    private static final long serialVersionUID = 8821184854261831011L;

    public UnknownRequestTypeException(String message) {
        super(message);
    } 
}
