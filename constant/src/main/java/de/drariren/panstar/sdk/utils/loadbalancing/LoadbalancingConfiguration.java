package de.drariren.panstar.sdk.utils.loadbalancing;

/**
 * A configuration of one of several servers that share the load.
 */
public interface LoadbalancingConfiguration {

    /**
     * @return an identifier of this server's configuration, used in messages
     */
    String getConfigurationIdentifier();
}
