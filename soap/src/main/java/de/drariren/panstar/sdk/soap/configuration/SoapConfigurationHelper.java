/*
 * Checks a SOAP configuration before it is used and throws InvalidInputException on the first
 * problem it finds. A missing endpoint URL or a missing key material object stops the check right
 * away. After that, all five key material entries are checked, so a single exception names every
 * one that is missing.
 */
package de.drariren.panstar.sdk.soap.configuration;

import de.drariren.panstar.sdk.utils.exception.InvalidInputException;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class for SOAP configurations
 */
public final class SoapConfigurationHelper
{

  private static final String MISSING_EID_URL = "eID server SOAP endpoint URL is missing.";

  private static final String MISSING_KEY_MATERIAL = "Key material is missing.";

  private SoapConfigurationHelper()
  {
    // do not instantiate
  }

  /**
   * This method performs the check of the SOAP config
   *
   * @param config the SOAP configuration which has to be checked
   * @throws InvalidInputException if a mandatory parameter is missing from the config
   */
  public static void checkConfiguration(SoapConfiguration config) throws InvalidInputException
  {
    // The server configuration is null-checked before its URL is read, so a null object gives the
    // URL message instead of a NullPointerException. An empty or whitespace-only URL is also
    // rejected.
    if (config.getSoapEidServerConfiguration() == null || StringUtils.isBlank(config.getSoapEidServerConfiguration().getSoapEndpointUrl()))
    {
      throw new InvalidInputException(MISSING_EID_URL);
    }

    if (config.getSoapKeyMaterial() == null)
    {
      throw new InvalidInputException(MISSING_KEY_MATERIAL);
    }

    // Missing entries are collected instead of thrown one at a time. For example, with no TLS
    // client key and no request signature certificate, the message names both, in the order they
    // are checked below.
    StringBuilder errorMessage = new StringBuilder();
    if (config.getSoapKeyMaterial().getRequestSignatureCertificate() == null)
    {
      errorMessage.append("Certificate for signing the SOAP request is missing. ");
    }

    if (config.getSoapKeyMaterial().getRequestSignatureKey() == null)
    {
      errorMessage.append("Private key for signing the SOAP request is missing. ");
    }

    if (config.getSoapKeyMaterial().getResponseSignatureValidationCertificate() == null)
    {
      errorMessage.append("Certificate for validating the SOAP response signature is missing. ");
    }

    if (config.getSoapKeyMaterial().getTlsClientCertificate() == null)
    {
      errorMessage.append("Client certificate for TLS is missing. ");
    }

    if (config.getSoapKeyMaterial().getTlsClientKey() == null)
    {
      errorMessage.append("Client key for TLS is missing. ");
    }

    // Every appended fragment is non-blank, so a blank buffer means nothing was missing.
    if (!errorMessage.toString().isBlank())
    {
      throw new InvalidInputException("Error while checking key material. " + errorMessage);
    }
  }

}
