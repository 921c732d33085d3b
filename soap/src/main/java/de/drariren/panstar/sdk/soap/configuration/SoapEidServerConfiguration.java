package de.drariren.panstar.sdk.soap.configuration;

/**
 * Specific eID server configuration for SOAP. The absolute minimum is the eID server's url, which is the soap endpoint.
 */
public interface SoapEidServerConfiguration
{

  /**
   * Returns the endpoint URL of the SOAP interface of an eID server.
   * 
   * @return SOAP endpoint URL of the eID server
   */
  public String getSoapEndpointUrl();
}
