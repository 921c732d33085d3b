/*
 * Replacement for the OpenSAML 4.1 class of this name, which OpenSAML 4.0.1 lacks (see README, stubs/). ECDH-ES
 * is handed on to opensaml-security-ext.
 */
package org.opensaml.xmlsec.agreement;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.opensaml.security.SecurityException;
import org.opensaml.xmlsec.derivation.impl.ConcatKDF;

import se.swedenconnect.opensaml.xmlsec.encryption.support.ECDHSupport;
import se.swedenconnect.opensaml.xmlsec.encryption.support.EcEncryptionConstants;

/**
 * Finds the processor of a key agreement algorithm.
 */
public final class KeyAgreementSupport
{

  static
  {
    // opensaml-security-ext finds BouncyCastle by its provider name
    if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
    {
      Security.addProvider(new BouncyCastleProvider());
    }
  }

  private KeyAgreementSupport()
  {
  }

  /**
   * @param algorithm the URI of the key agreement algorithm; only ECDH-ES is supported
   * @return the processor of the algorithm
   */
  public static KeyAgreementProcessor getProcessor(String algorithm) throws KeyAgreementException
  {
    if (!EcEncryptionConstants.ALGO_ID_KEYAGREEMENT_ECDH_ES.equals(algorithm))
    {
      throw new KeyAgreementException("Unsupported key agreement algorithm " + algorithm, null);
    }
    return (publicCredential, keyWrappingAlgorithm, parameters) -> {
      ConcatKDF kdf = parameters.get(ConcatKDF.class);
      if (kdf == null)
      {
        throw new KeyAgreementException("No key derivation function given", null);
      }
      try
      {
        return ECDHSupport.createKeyAgreementCredential(publicCredential, keyWrappingAlgorithm, kdf.toKeyDerivationMethod());
      }
      catch (SecurityException e)
      {
        throw new KeyAgreementException("ECDH-ES key agreement failed", e);
      }
    };
  }
}
