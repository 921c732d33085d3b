package de.drariren.panstar.sdk.utils.proxy;

import java.util.Optional;

/**
 * An HTTP proxy, with credentials if it asks for them.
 */
public record ProxyConfig(String proxyHost, int proxyPort, Optional<ProxyCredentials> credentials) {
}
