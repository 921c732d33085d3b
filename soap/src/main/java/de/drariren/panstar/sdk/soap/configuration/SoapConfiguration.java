package de.drariren.panstar.sdk.soap.configuration;

import de.drariren.panstar.sdk.utils.proxy.ProxyConfig;

import java.util.Optional;

/**
 * This contains all the configuration data for one specific eID server connection
 */
public interface SoapConfiguration
{

  /**
   * Must not be null; SoapConfigurationHelper.checkConfiguration rejects null key material and
   * reports which of its five parts are missing.
   */
  SoapKeyMaterial getSoapKeyMaterial();

  /**
   * Must not be null, and its SOAP endpoint URL must not be blank, or checkConfiguration rejects
   * the configuration.
   */
  SoapEidServerConfiguration getSoapEidServerConfiguration();

  /**
   * Default value of this parameter is true.<br>
   * By default, the SDK performs CRL checks for the eID server certificate.<br>
   * If it is set to false, no CRL checks are performed.
   *
   * @return {@code true} if the CRL check for the eID server certificate should be performed; {@code false} otherwise
   */
  default boolean isServerCertificateCrlCheckEnabled()
  {
    return true;
  }

  /**
   * @return the HTTP proxy config, if configured
   */
  default Optional<ProxyConfig> getProxyConfig()
  {
    // The empty default means no proxy is configured.
    return Optional.empty();
  }

}
