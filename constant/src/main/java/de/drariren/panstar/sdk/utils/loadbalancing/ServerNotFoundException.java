package de.drariren.panstar.sdk.utils.loadbalancing;

/**
 * Signals that no server could be chosen to handle a request.
 */
public class ServerNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerNotFoundException(String message) {
        super(message);
    }
}
