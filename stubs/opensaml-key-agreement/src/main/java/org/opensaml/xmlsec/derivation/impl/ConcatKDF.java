/*
 * Replacement for the OpenSAML 4.1 class of this name, which OpenSAML 4.0.1 lacks (see README, stubs/).
 */
package org.opensaml.xmlsec.derivation.impl;

import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.xmlsec.agreement.KeyAgreementParameter;

import se.swedenconnect.opensaml.xmlsec.encryption.KeyDerivationMethod;
import se.swedenconnect.opensaml.xmlsec.encryption.support.ConcatKDFParameters;
import se.swedenconnect.opensaml.xmlsec.encryption.support.EcEncryptionConstants;

/**
 * The ConcatKDF key derivation function with the given digest. AlgorithmID, PartyUInfo and PartyVInfo are one zero
 * byte each, since XML Security rejects empty ones.
 */
public class ConcatKDF implements KeyAgreementParameter
{

  private final String digestMethod;

  public ConcatKDF(String digestMethod)
  {
    this.digestMethod = digestMethod;
  }

  /**
   * @return the KeyDerivationMethod element that names this function in an AgreementMethod
   */
  public KeyDerivationMethod toKeyDerivationMethod()
  {
    KeyDerivationMethod method = (KeyDerivationMethod)XMLObjectSupport.buildXMLObject(KeyDerivationMethod.DEFAULT_ELEMENT_NAME);
    method.setAlgorithm(EcEncryptionConstants.ALGO_ID_KEYDERIVATION_CONCAT);
    method.getUnknownXMLObjects().add(new ConcatKDFParameters(digestMethod, new byte[1], new byte[1], new byte[1]).toXMLObject());
    return method;
  }
}
