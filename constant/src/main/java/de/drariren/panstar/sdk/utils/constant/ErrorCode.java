/*
 * Maps each error condition to a SAML 2.0 top-level status URN and to a readable message from a
 * resource bundle keyed by the constant's name. Callers use getSamlStatus for the status in a SAML
 * response and toDescription for the text, optionally filling numbered placeholders. The bundle is
 * loaded once when the enum class initializes and is shared by all constants. Several constants
 * share one status, so a status cannot be mapped back to a single constant.
 */
package de.drariren.panstar.sdk.utils.constant;

import java.util.ResourceBundle;

/**
 * Enumeration containing error codes and their summary
 * <p>
 * An error code has a description, loaded from a resource bundle, and a SAML match.
 */
public enum ErrorCode
{

  /**
   * Should be SamlStatusCode.SUCCESS
   */
  SUCCESS("urn:oasis:names:tc:SAML:2.0:status:Success"),

  /**
   * Should be SamlStatusCode.RESPONDER
   */
  ERROR("urn:oasis:names:tc:SAML:2.0:status:Responder"),

  /**
   * Should be SamlStatusCode.RESPONDER
   */
  INTERNAL_ERROR("urn:oasis:names:tc:SAML:2.0:status:Responder"),

  UNSIGNED_ASSERTIONCONSUMER_URL("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  INVALID_SESSION_ID("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  TOO_MANY_OPEN_SESSIONS("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  MISSING_REQUEST_ID("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  SIGNATURE_CHECK_FAILED("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  SIGNATURE_MISSING("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  ILLEGAL_REQUEST_SYNTAX("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  AUTHORIZATION_FAILED("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed"),

  AUTHORIZATION_UNFINISHED("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  UNKNOWN_PROVIDER("urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported"),

  SYSTEM_NOT_HOT("urn:oasis:names:tc:SAML:2.0:status:Responder"),

  ILLEGAL_CONFIGURATION("urn:oasis:names:tc:SAML:2.0:status:Responder"),

  CANNOT_ACCESS_CREDENTIALS("urn:oasis:names:tc:SAML:2.0:status:Responder"),

  INVALID_CERTIFICATE("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed"),

  ILLEGAL_ACCESS_METHOD("urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported"),

  SOAP_RESPONSE_WRONG_SYNTAX("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed"),

  UNENCRYPTED_ACCESS_NOT_ALLOWED("urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported"),

  OUTDATED_ASSERTION("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  WRONG_DESTINATION("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  UNEXPECTED_EVENT("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  OUTDATED_REQUEST("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  REQUEST_FROM_FUTURE("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  DUPLICATE_REQUEST_ID("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  EID_ERROR("urn:oasis:names:tc:SAML:2.0:status:Responder"), ECARD_ERROR("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed"), EID_MISSING_TERMINAL_RIGHTS("urn:oasis:names:tc:SAML:2.0:status:Responder"),

  EID_MISSING_ARGUMENT("urn:oasis:names:tc:SAML:2.0:status:Responder"), PASSWORD_EXPIRED("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed"),

  PASSWORD_LOCKED("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed"),

  CANNOT_DECRYPT("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  ILLEGAL_PSK("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  CLIENT_ERROR("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed"),

  PROXY_COUNT_EXCEEDED("urn:oasis:names:tc:SAML:2.0:status:ProxyCountExceeded"),

  NO_SUPPORTED_IDP("urn:oasis:names:tc:SAML:2.0:status:NoSupportedIDP"),

  INVALID_ATTR_NAME_OR_VALUE("urn:oasis:names:tc:SAML:2.0:status:Responder"),

  AUTHENTICATION_CANCELED("urn:oasis:names:tc:SAML:2.0:status:Requester"),

  INVALID_REFERENCE_VALUES("urn:oasis:names:tc:SAML:2.0:status:Requester");

  public static final String URN_PREFIX = "urn:drariren.de:SAML:minorCode:";

  /**
   * Loaded during class initialization with the default locale at that time; if getBundle cannot
   * find the bundle it throws, the enum class fails to initialize and no constant is usable.
   */
  private static ResourceBundle messages = ResourceBundle.getBundle("de.drariren.panstar.sdk.errorcodes");

  /**
   * Fixed per constant by the URN passed in the constant list.
   */
  private final String samlStatus;

  /**
   * Translate this error code to a message string.
   *
   * @param details error details (optional)
   * @return error message
   */
  public String toDescription(String... details)
  {
    // The key is the constant's declared name via Enum.toString, unaffected by any override here;
    // a key absent from the bundle makes getString throw MissingResourceException.
    String result = messages.getString(super.toString());

    // Null only when a caller passes an explicit null; a call with no arguments gives an empty
    // array and skips the loop.
    if (details != null)
    {
      for (int i = 0; i < details.length; ++i)
      {
        // Replaces every literal "{i}" occurrence, so "Session {0} of {1}" with details ("a",
        // null) becomes "Session a of ". Passes run in order, so text inserted for {0} that
        // contains "{1}" is replaced in the next pass; placeholders beyond details.length stay as
        // written.
        result = result.replace("{" + i + "}", details[i] == null ? "" : details[i]);
      }
    }
    return result;
  }

  /**
   * Constructor of an error code
   *
   * @param samlStatus a matching SAML status code
   */
  ErrorCode(String samlStatus)
  {
    this.samlStatus = samlStatus;
  }

  /**
   * Return the matching SAML status code
   *
   * @return matching SAML status code
   */
  public String getSamlStatus()
  {
    return samlStatus;
  }

}
