package de.braretix.jwtfilter;

/**
 * Thrown when a token gives no authentication: it is missing, empty, malformed, badly signed or expired, or the
 * tokens of a request do not name the same subject.
 */
public class JwtAuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     */
    public JwtAuthenticationException(String message) {
        super(message);
    }

    /**
     * Creates the exception with a message and the cause.
     */
    public JwtAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
