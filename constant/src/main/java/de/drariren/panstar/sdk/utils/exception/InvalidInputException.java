package de.drariren.panstar.sdk.utils.exception;

/**
 * Signals that an input given to the SDK is wrong and has to be corrected by the caller.
 */
public class InvalidInputException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidInputException(String message) {
        super(message);
    }

    public InvalidInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
