/*
 * Replacement for the OpenSAML 4.1 class of this name, which OpenSAML 4.0.1 lacks (see README, stubs/).
 */
package org.opensaml.xmlsec.encryption.support;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.opensaml.xmlsec.agreement.KeyAgreementParameter;
import org.opensaml.xmlsec.derivation.impl.ConcatKDF;

/**
 * The key agreement parameters used for keys of one algorithm.
 */
public class KeyAgreementEncryptionConfiguration
{

  /**
   * The global configurations by key algorithm: EC keys agree by ECDH-ES with ConcatKDF over SHA-256.
   */
  private static final Map<String, KeyAgreementEncryptionConfiguration> GLOBAL_CONFIGURATIONS = Map.of("EC",
    new KeyAgreementEncryptionConfiguration(List.of(new ConcatKDF("http://www.w3.org/2001/04/xmlenc#sha256"))));

  private final Collection<KeyAgreementParameter> parameters;

  public KeyAgreementEncryptionConfiguration(Collection<KeyAgreementParameter> parameters)
  {
    this.parameters = parameters;
  }

  public Collection<KeyAgreementParameter> getParameters()
  {
    return parameters;
  }

  /**
   * @return the global key agreement configurations, by key algorithm
   */
  public static Map<String, KeyAgreementEncryptionConfiguration> getGlobalKeyAgreementConfigurations()
  {
    return GLOBAL_CONFIGURATIONS;
  }
}
