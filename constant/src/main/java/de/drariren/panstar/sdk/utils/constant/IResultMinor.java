package de.drariren.panstar.sdk.utils.constant;

/**
 * Interface used for the type safe result minor enums.
 */
public interface IResultMinor {

    /**
     * Returns the full result minor URI that goes into responses.
     */
    String getUri();
}
