/*
 * Checked exception whose only state is the message passed to its constructor.
 */
package tv.tok.user;

/**
 * Invalid JID exception.
 */
public class InvalidJidException extends Exception {
    public InvalidJidException(String msg) {
        super(msg);
    }
}
