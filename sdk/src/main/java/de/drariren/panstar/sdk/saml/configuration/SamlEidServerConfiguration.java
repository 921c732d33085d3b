package de.drariren.panstar.sdk.saml.configuration;

/**
 * Collects all data needed to contact the eID-Service
 */
public interface SamlEidServerConfiguration
{

  /**
   * Get the URL for the eID service where SAML request are sent to
   *
   * @return {@link String} of the Request Receiver URL
   */
  String getSamlRequestReceiverUrl() throws SamlConfigurationException;

}
