package net.teldefen.service;

/**
 * Signals a request whose type can't be handled.
 */
public class UnknownRequestTypeException extends Exception {

	private static final long serialVersionUID = 8821184854261831011L;

	/**
	 * This is a checked exception, so callers must catch or declare it.
	 */
	public UnknownRequestTypeException(String message) {
		super(message);
	}

}
