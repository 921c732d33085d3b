package de.drariren.panstar.sdk.utils.constant;

import lombok.Getter;

import oasis.names.tc.dss._1_0.core.schema.InternationalStringType;

/**
 * Enum containing all possible values of the {@code ResultMessage} and its possible followup error message
 */
@Getter
public enum SoapResultMessage
{
  DOCUMENT_BLOCKED("urn:drariren.de:SAML:panstar:documentBlocked"),
  DOCUMENT_EXPIRED("urn:drariren.de:SAML:panstar:documentExpired"),
  PA_SIGNATURE("urn:drariren.de:SAML:panstar:paSignature");

  /**
   * Each constant creates one instance at enum initialization, and getMessage returns it as is, so
   * all callers share it.
   */
  private final InternationalStringType message = new InternationalStringType();

  SoapResultMessage(String message)
  {
    this.message.setLang("EN");
    this.message.setValue(message);
  }

  /**
   * Returns the possible followup error message for the given {@link SoapResultMessage}
   *
   * @return the followup error message
   */
  public InternationalStringType getMessage()
  {
    return message;
  }
}
