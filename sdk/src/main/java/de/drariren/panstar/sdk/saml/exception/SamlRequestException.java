/*
 * Checked exception that wraps failures raised while building, encrypting, signing or marshalling
 * a SAML request.
 */
package de.drariren.panstar.sdk.saml.exception;

public class SamlRequestException extends Exception
{

  private static final long serialVersionUID = 1L;

  public SamlRequestException(String errorMessage, Throwable err)
  {
    super(errorMessage, err);
  }
}
