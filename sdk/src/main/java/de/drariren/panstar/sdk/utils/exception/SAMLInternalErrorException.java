package de.drariren.panstar.sdk.utils.exception;

/**
 * Signals that a SAML message could not be signed, encrypted or encoded.
 */
public class SAMLInternalErrorException extends Exception
{

  private static final long serialVersionUID = 1L;

  public SAMLInternalErrorException(String message)
  {
    super(message);
  }

  public SAMLInternalErrorException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public SAMLInternalErrorException(Throwable cause)
  {
    super(cause);
  }
}
