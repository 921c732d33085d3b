/*
 * Unchecked exception for configuration errors, carrying a message and optionally the cause.
 */
package de.drariren.panstar.sdk.saml.configuration;

/**
 * Signals that something errors on configuration
 */
public class SamlConfigurationException extends RuntimeException
{

  public SamlConfigurationException(String message)
  {
    super(message);
  }

  public SamlConfigurationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
