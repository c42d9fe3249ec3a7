package net.teldefen.data;

/**
 * A request arrived out of sequence; the session of the user who sent it can't go on.
 */
public class RequestSequenceException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * The sender whose session ends, kept apart from the message text.
     */
    private final String user;

    public RequestSequenceException(String message, String user)
    {
        super(message);
        this.user = user;
    }

    public String getUser()
    {
        return this.user;
    }
}
