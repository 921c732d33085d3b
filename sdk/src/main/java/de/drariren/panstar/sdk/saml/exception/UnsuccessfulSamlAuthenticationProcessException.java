/*
 * Checked exception that reports a SAML authentication the eID server did not complete
 * successfully. It carries the response's result, mapped SAML error, response ID, InResponseTo
 * value, issue instant and destination so the caller can inspect them.
 */
package de.drariren.panstar.sdk.saml.exception;

import de.drariren.panstar.sdk.utils.constant.SamlError;

import java.time.Instant;

import lombok.Getter;
import oasis.names.tc.dss._1_0.core.schema.Result;

@Getter
public class UnsuccessfulSamlAuthenticationProcessException extends Exception
{

  private static final long serialVersionUID = 1L;

  private final Result result;

  private final SamlError samlError;

  private final String samlResponseID;

  private final String inResponseTo;

  private final Instant issueInstant;

  private final String destination;

  public UnsuccessfulSamlAuthenticationProcessException(String message, Result result, SamlError samlError, String samlResponseID,
    String inResponseTo, Instant issueInstant, String destination)
  {
    super(message);
    this.result = result;
    this.samlError = samlError;
    this.samlResponseID = samlResponseID;
    this.inResponseTo = inResponseTo;
    this.issueInstant = issueInstant;
    this.destination = destination;
  }

  @Deprecated(since = "Version 4.1.0")
  public Result getResult()
  {
    return result;
  }

}
