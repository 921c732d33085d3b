/*
 * Pairs each SAML error with a top-level status code, a second-level code and a message, and maps
 * a received second-level code back to its constant. Constants up to
 * REQUEST_MISSING_TERMINAL_RIGHTS take their message from a ResultMinor URI, while the EIDAS_
 * constants give a plain string inline. Both constructors fill the same three fields.
 * getSamlErrorFromMinorStatusCode is the only lookup, and it scans the constants in declaration
 * order, so the order of the constants decides which one a shared code resolves to.
 */
package de.drariren.panstar.sdk.utils.constant;

import org.apache.commons.lang3.StringUtils;

/**
 * This enumeration contains the possible SAML2.0 error codes that have been specified by the BSI/eID-Client or have been introduced by panstar directly (start with
 * "urn:drariren.de").
 *
 */
public enum SamlError {
    /**
     * COMMON_INTERNAL_ERROR and EIDAS_INTERNAL_ERROR share the second-level code ending in
     * internalError, so the lookup always resolves that code to COMMON_INTERNAL_ERROR, which is
     * declared first.
     */
    COMMON_INTERNAL_ERROR("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:internalError",
                          ResultMinor.COMMON_INTERNAL_ERROR),
    COMMON_CLIENT_ERROR("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:clientError",
                        ResultMinor.COMMON_NO_PERMISSION),
    CVC_INVALID("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:cvcInvalid",
                ResultMinor.IL_SIGNATURE_INVALID_CERTIFICATE_PATH),
    /**
     * DOCUMENT_BLOCKED, DOCUMENT_EXPIRED and PA_SIGNATURE share one ResultMinor, so their messages
     * are equal and only the second-level code tells them apart.
     */
    DOCUMENT_BLOCKED("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:documentBlocked",
                     ResultMinor.SAL_MEAC_DOCUMENT_VALIDITY_VERIFICATION_FAILED),
    DOCUMENT_EXPIRED("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:documentExpired",
                     ResultMinor.SAL_MEAC_DOCUMENT_VALIDITY_VERIFICATION_FAILED),
    EID_INACTIVE("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:eidInactive",
                 ResultMinor.COMMON_NO_PERMISSION),
    EID_TYPE_FORBIDDEN("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:eidTypeForbidden",
                       ResultMinor.SAL_SECURITY_CONDITION_NOT_SATISFIED),
    EID_TYPE_UNKNOWN("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:eidTypeUnknown",
                     ResultMinor.SAL_SECURITY_CONDITION_NOT_SATISFIED),
    PA_SIGNATURE("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:paSignature",
                 ResultMinor.SAL_MEAC_DOCUMENT_VALIDITY_VERIFICATION_FAILED),
    PAOS_CANCELLED_BY_USER("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:paosCancelledByUser",
                           ResultMinor.SAL_CANCELLATION_BY_USER),
    /**
     * Request-side errors use the Requester top-level code; every other constant uses Responder.
     */
    REQUEST_ATTESTATION_FORMAT_UNSUPPORTED("urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:drariren.de:SAML:panstar:requestAttestationFormat",
                                           ResultMinor.COMMON_INCORRECT_PARAMETER),
    REQUEST_ATTESTATION_INVALID_JSON("urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:drariren.de:SAML:panstar:requestAttestationJson",
                                     ResultMinor.COMMON_SCHEMAVIOLATION),
    REQUEST_ATTESTATION_SUBJECT_REF_UNSUPPORTED("urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:drariren.de:SAML:panstar:requestAttestationSubjectRef",
                                                ResultMinor.COMMON_SCHEMAVIOLATION),
    REQUEST_INCOMPLETE("urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:drariren.de:SAML:panstar:requestIncomplete",
                       ResultMinor.USEID_MISSING_ARGUMENT),
    REQUEST_MISSING_TERMINAL_RIGHTS("urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:drariren.de:SAML:panstar:requestMissingRights",
                                    ResultMinor.USEID_MISSING_TERMINAL_RIGHTS),

    /**
     * From here on the message is a short plain string such as "CancellationByUser" rather than a
     * ResultMinor URI.
     */
    EIDAS_CANCELLED_BY_USER("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:eidasCancelledByUser", "CancellationByUser"),
    EIDAS_GENERATE_NODE_REQUEST("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:generateRequestToNode",
                                "GenerateRequestToNode"),
    EIDAS_GENERATE_SP_RESPONSE("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:generateResponseToService",
                               "GenerateResponseToService"),
    EIDAS_HANDLE_NODE_RESPONSE("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:handleResponseFromNode",
                               "HandleResponseFromNode"),
    EIDAS_INTERNAL_ERROR("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:internalError", "InternalError"),
    EIDAS_LOA_NOT_SATISFIED("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:unsatisfiedLoA",
                            "UnsatisfiedLoA"),
    EIDAS_METADATA_NOT_AVAILABLE("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:metadataNotAvailable",
                                 "MetadataNotAvailable"),
    EIDAS_NODE_ERROR("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:drariren.de:SAML:panstar:errorReportedFromNode", "ErrorReportedFromNode");

    private final String topLevelStatusCode;

    private final String secondLevelStatusCode;

    private final String message;

    /**
     * Stores the ResultMinor's URI rather than the ResultMinor itself, so getMessage returns a
     * String for both constructor forms.
     */
    SamlError(String topLevelStatusCode, String secondLevelStatusCode, ResultMinor resultMinor) {
        this.topLevelStatusCode = topLevelStatusCode;
        this.secondLevelStatusCode = secondLevelStatusCode;
        this.message = resultMinor.getUri();
    }

    /**
     * Stores the given string unchanged as the message.
     */
    SamlError(String topLevelStatusCode, String secondLevelStatusCode, String resultMinor) {
        this.topLevelStatusCode = topLevelStatusCode;
        this.secondLevelStatusCode = secondLevelStatusCode;
        this.message = resultMinor;
    }

    public String getTopLevelStatusCode() {
        return topLevelStatusCode;
    }

    public String getSecondLevelStatusCode() {
        return secondLevelStatusCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Extract the first instance that corresponds to the given {@code minorStatusCode}.
     *
     * @param minorStatusCode the 2nd level status code to search for
     * @return the SamlError that corresponds to the given status code, or {@code null} if there is none
     */
    public static SamlError getSamlErrorFromMinorStatusCode(final String minorStatusCode) {
        // Null, empty or whitespace-only input returns null before any constant is compared.
        if (StringUtils.isBlank(minorStatusCode)) {
            return null;
        }

        // The comparison is exact and case-sensitive with no trimming, so a code with a leading
        // space matches nothing; the first match in declaration order wins.
        for (SamlError samlError : SamlError.values()) {
            if (samlError.secondLevelStatusCode.equals(minorStatusCode)) {
                return samlError;
            }
        }

        return null;
    }

}
