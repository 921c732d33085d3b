/*
 * Replacement for the OpenSAML 4.1 class of this name, which OpenSAML 4.0.1 lacks (see README, stubs/).
 */
package org.opensaml.xmlsec.agreement;

import org.opensaml.security.SecurityException;

/**
 * Signals that a key agreement could not be carried out.
 */
public class KeyAgreementException extends SecurityException
{

  private static final long serialVersionUID = 1L;

  public KeyAgreementException(String message, Exception cause)
  {
    super(message, cause);
  }
}
