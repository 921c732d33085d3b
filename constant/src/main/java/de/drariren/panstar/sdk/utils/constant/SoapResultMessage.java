/*
 * Wraps the second-level codes of five SamlError constants as English InternationalStringType
 * messages for the eID-Client, building one message object per constant.
 */
package de.drariren.panstar.sdk.utils.constant;

import oasis.names.tc.dss._1_0.core.schema.InternationalStringType;

/**
 * This enumeration contains the error messages that are sent to the eID-Client.
 *
 */
public enum SoapResultMessage {
    DOCUMENT_BLOCKED(SamlError.DOCUMENT_BLOCKED.getSecondLevelStatusCode()),
    DOCUMENT_EXPIRED(SamlError.DOCUMENT_EXPIRED.getSecondLevelStatusCode()),
    EID_INACTIVE(SamlError.EID_INACTIVE.getSecondLevelStatusCode()),
    PA_SIGNATURE(SamlError.PA_SIGNATURE.getSecondLevelStatusCode()),
    CLIENT_ERROR(SamlError.COMMON_CLIENT_ERROR.getSecondLevelStatusCode());

    private final InternationalStringType message;

    /**
     * Sets the language tag to "EN". getMessage hands out this single object, so a caller's
     * setValue or setLang call would change it for every later use.
     */
    SoapResultMessage(String message) {
        this.message = new InternationalStringType();
        this.message.setLang("EN");
        this.message.setValue(message);
    }

    public InternationalStringType getMessage() {
        return message;
    }
}
