/*
 * Immutable result of one metadata refresh: when it ran, whether it succeeded, and any error.
 */
package de.drariren.panstar.sdk.saml.configuration.metadata;

import java.time.Instant;
import java.util.Optional;

public record MetadataRefreshRefreshNotification(Instant timestamp,
                                                 boolean successful,
                                                 Optional<Throwable> throwable)
{
}
