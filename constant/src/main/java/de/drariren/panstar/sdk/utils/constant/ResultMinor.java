/*
 * Each constant holds a complete URI, formed by joining a prefix, a layer path and a fragment that
 * names the condition, and getUri returns it to satisfy IResultMinor. The constants down to
 * SAL_CANCELLATION_BY_USER use RESULT_MINOR_URL_1_1.
 */
package de.drariren.panstar.sdk.utils.constant;

/**
 * The result minor URIs used by the eID-Server interface, built from the prefixes in {@link EIDConstants}.
 */
public enum ResultMinor implements IResultMinor {
    COMMON_INTERNAL_ERROR(EIDConstants.RESULT_MINOR_URL_1_1 + "/al/common#internalError"),
    /**
     * SamlError.EID_INACTIVE reports exactly this URI as its message, as ConstantsTest checks.
     */
    COMMON_NO_PERMISSION(EIDConstants.RESULT_MINOR_URL_1_1 + "/al/common#noPermission"),
    COMMON_INCORRECT_PARAMETER(EIDConstants.RESULT_MINOR_URL_1_1 + "/al/common#incorrectParameter"),
    COMMON_SCHEMAVIOLATION(EIDConstants.RESULT_MINOR_URL_1_1 + "/al/common#SchemaViolation"),
    IL_SIGNATURE_INVALID_CERTIFICATE_PATH(EIDConstants.RESULT_MINOR_URL_1_1 + "/il/signature#invalidCertificatePath"),
    SAL_MEAC_DOCUMENT_VALIDITY_VERIFICATION_FAILED(EIDConstants.RESULT_MINOR_URL_1_1
                                                   + "/sal/mEAC#DocumentValidityVerificationFailed"),
    SAL_SECURITY_CONDITION_NOT_SATISFIED(EIDConstants.RESULT_MINOR_URL_1_1 + "/sal#securityConditionNotSatisfied"),
    SAL_CANCELLATION_BY_USER(EIDConstants.RESULT_MINOR_URL_1_1 + "/sal#cancellationByUser"),
    /**
     * The last three constants use EID_CODE_MINOR_PREFIX and name conditions of the useID and
     * getResult operations, rather than of the al, il and sal layers above.
     */
    USEID_MISSING_ARGUMENT(EIDConstants.EID_CODE_MINOR_PREFIX + "/useID#missingArgument"),
    USEID_MISSING_TERMINAL_RIGHTS(EIDConstants.EID_CODE_MINOR_PREFIX + "/useID#missingTerminalRights"),
    GETRESULT_NO_RESULT_YET(EIDConstants.EID_CODE_MINOR_PREFIX + "/getResult#noResultYet");

    private final String uri;

    ResultMinor(String uri) {
        this.uri = uri;
    }

    @Override
    public String getUri() {
        return uri;
    }
}
