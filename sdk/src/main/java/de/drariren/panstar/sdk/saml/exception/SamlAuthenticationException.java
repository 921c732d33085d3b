package de.drariren.panstar.sdk.saml.exception;

/**
 * Signals that a SAML response failed a check: its signature, decryption, destination, audience or time.
 */
public class SamlAuthenticationException extends Exception
{

  private static final long serialVersionUID = 1L;

  public SamlAuthenticationException(String message)
  {
    super(message);
  }

  public SamlAuthenticationException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public SamlAuthenticationException(Throwable cause)
  {
    super(cause);
  }
}
