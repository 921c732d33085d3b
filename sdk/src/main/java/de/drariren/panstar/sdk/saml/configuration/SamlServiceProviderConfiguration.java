package de.drariren.panstar.sdk.saml.configuration;

import java.net.URL;
import java.util.Optional;

/**
 * Collects all data needed to describe the service provider itself
 */

public interface SamlServiceProviderConfiguration
{

  /**
   * The Response Receiver URL is an URL where the eID service sends the SAML response to, usually the same as the
   * AssertionConsumerService
   *
   * @return {@link Optional} of the Response Receiver URL
   */
  Optional<URL> getSamlResponseReceiverUrl();

  /**
   * The SamlEntityId is an identifier for a service provider that should be unique and has a resemblance to a normal
   * URL but doesn't have to be one, it just has to be URI. It has to be also the identifier that is described in the
   * metadata
   *
   * @return the EntityId of a service provider
   */
  String getSamlEntityId();

}
