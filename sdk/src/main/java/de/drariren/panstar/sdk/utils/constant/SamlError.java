/*
 * Defines the known SAML error cases, each pairing a top-level SAML status URI, a second-level
 * status URI and a message taken from a ResultMinor URI. Callers use
 * getSamlErrorFromMinorStatusCode to turn a received second-level code back into its case, then
 * read the status codes and message through the getters.
 */
package de.drariren.panstar.sdk.utils.constant;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Enum containing all possible values of the second level SAML status code and its possible followup error message
 */
@Getter
public enum SamlError
{
  /**
   * Request-side errors use the Requester top-level code and the others use Responder. Several
   * cases share one ResultMinor, so the message alone does not identify a case; the second-level
   * code does.
   */
  DOCUMENT_BLOCKED("urn:oasis:names:tc:SAML:2.0:status:Responder",
                   "urn:drariren.de:SAML:panstar:documentBlocked",
                   ResultMinor.SAL_MEAC_DOCUMENT_VALIDITY_VERIFICATION_FAILED),
  DOCUMENT_EXPIRED("urn:oasis:names:tc:SAML:2.0:status:Responder",
                   "urn:drariren.de:SAML:panstar:documentExpired",
                   ResultMinor.SAL_MEAC_DOCUMENT_VALIDITY_VERIFICATION_FAILED),
  EID_TYPE_FORBIDDEN("urn:oasis:names:tc:SAML:2.0:status:Responder",
                     "urn:drariren.de:SAML:panstar:eidTypeForbidden",
                     ResultMinor.SAL_SECURITY_CONDITION_NOT_SATISFIED),
  EID_TYPE_UNKNOWN("urn:oasis:names:tc:SAML:2.0:status:Responder",
                   "urn:drariren.de:SAML:panstar:eidTypeUnknown",
                   ResultMinor.SAL_SECURITY_CONDITION_NOT_SATISFIED),
  PA_SIGNATURE("urn:oasis:names:tc:SAML:2.0:status:Responder",
               "urn:drariren.de:SAML:panstar:paSignature",
               ResultMinor.SAL_MEAC_DOCUMENT_VALIDITY_VERIFICATION_FAILED),
  PAOS_CANCELLED_BY_USER("urn:oasis:names:tc:SAML:2.0:status:Responder",
                         "urn:drariren.de:SAML:panstar:paosCancelledByUser",
                         ResultMinor.SAL_CANCELLATION_BY_USER),
  REQUEST_ATTESTATION_FORMAT_UNSUPPORTED("urn:oasis:names:tc:SAML:2.0:status:Requester",
                                         "urn:drariren.de:SAML:panstar:requestAttestationFormat",
                                         ResultMinor.COMMON_INCORRECT_PARAMETER),
  REQUEST_ATTESTATION_INVALID_JSON("urn:oasis:names:tc:SAML:2.0:status:Requester",
                                   "urn:drariren.de:SAML:panstar:requestAttestationJson",
                                   ResultMinor.COMMON_SCHEMAVIOLATION),
  REQUEST_ATTESTATION_SUBJECT_REF_UNSUPPORTED("urn:oasis:names:tc:SAML:2.0:status:Requester",
                                              "urn:drariren.de:SAML:panstar:requestAttestationSubjectRef",
                                              ResultMinor.COMMON_SCHEMAVIOLATION),
  REQUEST_INCOMPLETE("urn:oasis:names:tc:SAML:2.0:status:Requester",
                     "urn:drariren.de:SAML:panstar:requestIncomplete",
                     ResultMinor.USEID_MISSING_ARGUMENT),
  REQUEST_MISSING_TERMINAL_RIGHTS("urn:oasis:names:tc:SAML:2.0:status:Requester",
                                  "urn:drariren.de:SAML:panstar:requestMissingRights",
                                  ResultMinor.USEID_MISSING_TERMINAL_RIGHTS),
  COMMON_INTERNAL_ERROR("urn:oasis:names:tc:SAML:2.0:status:Responder",
                        "urn:drariren.de:SAML:panstar:internalError",
                        ResultMinor.COMMON_INTERNAL_ERROR);

  private final String topLevelStatusCode;

  private final String secondLevelStatusCode;

  private final String message;

  SamlError(String topLevelStatusCode, String secondLevelStatusCode, ResultMinor resultMinor)
  {
    this.topLevelStatusCode = topLevelStatusCode;
    this.secondLevelStatusCode = secondLevelStatusCode;
    // The ResultMinor is resolved to its URI string once, when the constant is created, so a null
    // ResultMinor would make class initialisation fail.
    this.message = resultMinor.getUri();
  }

  /**
   * Returns the possible followup error message for the given {@link SamlError}
   *
   * @return the followup error message
   */
  public String getMessage()
  {
    return message;
  }

  /**
   * Maps the given minorStatusCode to the {@link SamlError} defined in this enum.
   * If no matching {@link SamlError} can be found, {@code null} is returned.
   *
   * @param minorStatusCode the minorStatusCode
   * @return the mapped {@link SamlError} or {@code null}
   */
  public static SamlError getSamlErrorFromMinorStatusCode(String minorStatusCode)
  {
    // Null, empty and whitespace-only input returns null at once without scanning the constants.
    if (StringUtils.isBlank(minorStatusCode))
    {
      return null;
    }
    // The scan is linear and follows declaration order, returning the first match. The listed
    // second-level codes are all distinct, so at most one constant can match.
    for (SamlError samlError : values())
    {
      // Matching is exact and case-sensitive. For example,
      // "urn:drariren.de:SAML:panstar:documentExpired" yields DOCUMENT_EXPIRED, but the same text
      // with different capitalisation yields null.
      if (samlError.secondLevelStatusCode.equals(minorStatusCode))
      {
        return samlError;
      }
    }
    // An unrecognised code gives null rather than COMMON_INTERNAL_ERROR, so callers must handle
    // null themselves.
    return null;
  }
}
