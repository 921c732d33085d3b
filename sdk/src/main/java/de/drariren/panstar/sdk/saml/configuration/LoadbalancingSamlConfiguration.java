package de.drariren.panstar.sdk.saml.configuration;

import de.drariren.panstar.sdk.utils.loadbalancing.LoadbalancingConfiguration;

/**
 * Defines all settings needed to initialize a load-balancing authSession
 */
public interface LoadbalancingSamlConfiguration extends SamlConfiguration, LoadbalancingConfiguration
{

}
