/*
 * Wraps an OpenSAML Response and parses its first assertion, if there is one, into a
 * ParsedAssertion, passing the time-check flag through. The status helpers read the top-level
 * status code, the nested status code and the status message.
 */
package de.drariren.panstar.sdk.saml.response;

import de.drariren.panstar.sdk.saml.exception.SamlAuthenticationException;

import org.opensaml.saml.saml2.core.Response;

import lombok.Getter;

/**
 * Represents a parsed and typed form of a SAML Response.
 */
@Getter
public class ParsedResponse
{

  private final Response response;

  private final ParsedAssertion assertion;

  public ParsedResponse(Response pResp, boolean doCheckTime) throws SamlAuthenticationException
  {
    response = pResp;
    // Only the first assertion is parsed and any others are ignored. The field is null when the
    // response holds no assertion.
    assertion = response.getAssertions().isEmpty() ? null
      : new ParsedAssertion(response.getAssertions().get(0), doCheckTime);
  }

  public boolean isStatusSuccess()
  {
    return "urn:oasis:names:tc:SAML:2.0:status:Success".equals(response.getStatus().getStatusCode().getValue());
  }

  public String getStatusCode()
  {
    return response.getStatus().getStatusCode().getValue();
  }

  public String getMinorStatusCode()
  {
    // The minor code is the status code nested inside the top-level one; its absence gives null.
    var minorCode = response.getStatus().getStatusCode().getStatusCode();
    return minorCode == null ? null : minorCode.getValue();
  }

  public String getStatusMessage()
  {
    var msg = response.getStatus().getStatusMessage();
    return msg == null ? null : msg.getValue();
  }

}
