/*
 * Replacement for the OpenSAML 4.1 class of this name, which OpenSAML 4.0.1 lacks (see README, stubs/): the
 * factory of opensaml-security-ext, whose generators write the AgreementMethod of an ECDH-ES key agreement.
 */
package org.opensaml.xmlsec.keyinfo.impl;

/**
 * Makes KeyInfo generators for key agreement credentials.
 */
public class KeyAgreementKeyInfoGeneratorFactory
  extends se.swedenconnect.opensaml.xmlsec.keyinfo.KeyAgreementKeyInfoGeneratorFactory
{

  /**
   * The OriginatorKeyInfo carries the generated public key, the RecipientKeyInfo names the recipient by its
   * certificate.
   */
  public KeyAgreementKeyInfoGeneratorFactory()
  {
    setEmitOriginatorKeyInfoPublicDEREncodedKeyValue(true);
    setEmitEntityCertificate(true);
  }
}
