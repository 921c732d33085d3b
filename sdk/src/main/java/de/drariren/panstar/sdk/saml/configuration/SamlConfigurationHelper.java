/*
 * Checks a SamlConfiguration before use and returns nothing on success. It fails fast in fixed
 * order: first a missing eID server URL, then a missing service provider entity ID, then missing
 * key material. After that it collects every missing key-material item into one message, so a
 * single InvalidInputException reports all gaps at once.
 */
package de.drariren.panstar.sdk.saml.configuration;

import de.drariren.panstar.sdk.utils.exception.InvalidInputException;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class for clean checks on Configurations
 */

public final class SamlConfigurationHelper
{

  private static final String MISSING_SAML_REQUEST_RECEIVER_URL = "SAML request receiver URL is missing.";

  private static final String INVALID_PROVIDER_CONFIGURATION = "Service provider configuration is invalid.";

  private static final String MISSING_KEY_MATERIAL = "Key material is missing.";

  private SamlConfigurationHelper()
  {
  }

  /**
   * Checks the SAML configuration and throws a InvalidInputException if needed configurations are missing.
   *
   * @param samlConfiguration {@link SamlConfiguration} to be checked
   */
  public static void checkSamlConfiguration(SamlConfiguration samlConfiguration)
    throws InvalidInputException, SamlConfigurationException
  {
    // A null server configuration and a blank URL (empty or only whitespace) both fail with the
    // same message.
    if ((samlConfiguration.getSamlEidServerConfiguration() == null)
        || StringUtils.isBlank(samlConfiguration.getSamlEidServerConfiguration().getSamlRequestReceiverUrl()))
    {
      throw new InvalidInputException(MISSING_SAML_REQUEST_RECEIVER_URL);
    }

    if ((samlConfiguration.getSamlServiceProviderConfiguration() == null)
        || StringUtils.isBlank(samlConfiguration.getSamlServiceProviderConfiguration().getSamlEntityId()))
    {
      throw new InvalidInputException(INVALID_PROVIDER_CONFIGURATION);
    }

    // Must come before the checks below, which call methods on the key material without a null
    // check.
    if (samlConfiguration.getSamlKeyMaterial() == null)
    {
      throw new InvalidInputException(MISSING_KEY_MATERIAL);
    }

    // Example: if only the signing private key and the decryption key pair are missing, the
    // exception text is "Error while checking key material. " followed by those two sentences in
    // order.
    StringBuilder errorMessage = new StringBuilder();
    if (samlConfiguration.getSamlKeyMaterial().getSamlRequestEncryptionCertificate() == null)
    {
      errorMessage.append("Certificate for signing the SAML request is missing. ");
    }
    if (samlConfiguration.getSamlKeyMaterial().getSamlRequestSigningPrivateKey() == null)
    {
      errorMessage.append("Private key for signing the SAML request is missing. ");
    }
    if (samlConfiguration.getSamlKeyMaterial().getSamlResponseDecryptionKeyPair() == null)
    {
      errorMessage.append("Key pair for decrypting the SAML response is missing. ");
    }
    if (samlConfiguration.getSamlKeyMaterial().getSamlResponseSignatureValidatingCertificate() == null)
    {
      errorMessage.append("Certificate for validating the SAML response signature is missing. ");
    }
    // Each appended text is non-blank, so a blank builder means all four items are present.
    if (!errorMessage.toString().isBlank())
    {
      throw new InvalidInputException("Error while checking key material. " + errorMessage);
    }

  }

}
