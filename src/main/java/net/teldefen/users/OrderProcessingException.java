package net.teldefen.users;

/**
 * A session could not hand on a request.
 */
public class OrderProcessingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers of session methods need not declare it.
	 */
	public OrderProcessingException(String message) {
		super(message);
	}

	public OrderProcessingException(Throwable cause) {
		super(cause);
	}
}
