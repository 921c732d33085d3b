package de.drariren.panstar.sdk.saml.configuration;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Collects all the necessary key material for signing and encryption
 */
public interface SamlKeyMaterial
{

  /**
   * Get the Private Key for signing the request, corresponds to {@link #getSamlRequestEncryptionCertificate()}
   *
   * @return {@link PrivateKey} for signing SAML requests
   */
  PrivateKey getSamlRequestSigningPrivateKey();

  /**
   * Get the Certificate and its corresponding Key-Pair for decrypting the SAML response, corresponds to
   * {@link #getSamlResponseSignatureValidatingCertificate()}
   *
   * @return {@link KeyPair} for decrypting SAML responses
   */
  KeyPair getSamlResponseDecryptionKeyPair();

  /**
   * Get the public Certificate for validating the response signature, corresponds to {@link #getSamlResponseDecryptionKeyPair()}
   *
   * @return the {@link X509Certificate} to validate the response signature
   */
  X509Certificate getSamlResponseSignatureValidatingCertificate() throws SamlConfigurationException;

  /**
   * Get the Certificate for encrypting the SAML request, corresponds to {@link #getSamlRequestSigningPrivateKey()}
   *
   * @return the {@link X509Certificate} for encrypting SAML requests
   */
  X509Certificate getSamlRequestEncryptionCertificate() throws SamlConfigurationException;

}
