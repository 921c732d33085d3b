package de.drariren.panstar.sdk.utils.exception;

/**
 * Signals that an XML document could not be parsed or written.
 */
public class XmlException extends Exception {

    private static final long serialVersionUID = 1L;

    public XmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
