package de.drariren.panstar.sdk.soap.configuration;

import de.drariren.panstar.sdk.utils.loadbalancing.LoadbalancingConfiguration;

/**
 * Combines {@link SoapConfiguration} with the {@link LoadbalancingConfiguration} needed for loadbalancing
 */
public interface LoadbalancingSoapConfiguration extends SoapConfiguration, LoadbalancingConfiguration
{

}
