/*
 * Replacement for the OpenSAML 4.1 interface of this name, which OpenSAML 4.0.1 lacks (see README, stubs/).
 */
package org.opensaml.xmlsec.agreement;

import org.opensaml.security.credential.Credential;

/**
 * Carries out one kind of key agreement.
 */
public interface KeyAgreementProcessor
{

  /**
   * Agrees on a key with the holder of the given public credential.
   *
   * @param publicCredential the peer's credential
   * @param keyWrappingAlgorithm the algorithm the agreed key is used with
   * @param parameters the parameters of the agreement
   * @return a credential holding the agreed key and what the peer needs to derive it too
   */
  Credential execute(Credential publicCredential, String keyWrappingAlgorithm, KeyAgreementParameters parameters)
    throws KeyAgreementException;
}
