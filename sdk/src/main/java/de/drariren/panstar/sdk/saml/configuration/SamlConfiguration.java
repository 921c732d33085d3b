package de.drariren.panstar.sdk.saml.configuration;

/**
 * Defines all settings needed to initialize an authSession
 */
public interface SamlConfiguration
{

  /**
   * needed {@link SamlKeyMaterial}
   */
  SamlKeyMaterial getSamlKeyMaterial();

  /**
   * needed {@link SamlEidServerConfiguration}
   */
  SamlEidServerConfiguration getSamlEidServerConfiguration();

  /**
   * needed {@link SamlServiceProviderConfiguration}
   */
  SamlServiceProviderConfiguration getSamlServiceProviderConfiguration();
}
