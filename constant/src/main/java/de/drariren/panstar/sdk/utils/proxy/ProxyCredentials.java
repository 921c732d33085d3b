package de.drariren.panstar.sdk.utils.proxy;

/**
 * User name and password for a proxy that asks for basic authentication.
 */
public record ProxyCredentials(String username, String password) {
}
