package de.drariren.panstar.sdk.saml.request;

import de.drariren.panstar.sdk.saml.SamlInitializer;
import de.drariren.panstar.sdk.saml.configuration.LoadbalancingSamlConfiguration;
import de.drariren.panstar.sdk.saml.configuration.SamlConfiguration;
import de.drariren.panstar.sdk.saml.configuration.XmlConfiguration;
import de.drariren.panstar.sdk.saml.exception.SamlRequestException;
import de.drariren.panstar.sdk.utils.RequestData;
import de.drariren.panstar.sdk.utils.exception.InvalidInputException;
import de.drariren.panstar.sdk.utils.loadbalancing.ServerChooser;
import de.drariren.panstar.sdk.utils.loadbalancing.ServerNotFoundException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.cache.Cache;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.core.config.InitializationException;
import org.opensaml.saml.saml2.core.AuthnRequest;

/**
 * Picks a SAML configuration for each request from the server chooser. It records that choice
 * under the request ID, so the response can be evaluated with the same configuration.
 */
public class LoadbalancingSamlRequestGenerator extends AbstractSamlRequestGenerator
{

  /**
   * This map is filled only in the constructor and is keyed by the configurations' equals and
   * hashCode. A lookup finds a generator only for servers that getServers returned at that time.
   */
  private final Map<SamlConfiguration, AuthnRequestGenerator> authnRequestGeneratorMap = new HashMap<>();

  private final Cache<String, SamlConfiguration> samlConfigurationMappingCache;

  private final ServerChooser<LoadbalancingSamlConfiguration> serverChooser;

  /**
   *
   * @param serverChooser Use the loadingbalancer to choose a new SamlConfiguration for each load-balanced SAML-request
   * @param samlConfigurationMappingCache will save the chosen SamlConfiguration for each RequestId to find the correct SamlConfiguration for the SAML-response
   * @param xmlConfiguration the xml configuration to use; if null, a default configuration is used
   */
  public LoadbalancingSamlRequestGenerator(ServerChooser<LoadbalancingSamlConfiguration> serverChooser,
    Cache<String, SamlConfiguration> samlConfigurationMappingCache,
    @Nullable XmlConfiguration xmlConfiguration)
    throws InitializationException, SamlRequestException
  {
    // requireNonNullElse evaluates its arguments first, so a default XmlConfiguration is built
    // even when one is given.
    super(Objects.requireNonNullElse(xmlConfiguration, new XmlConfiguration()));
    // Keep this before the loop, because the first AuthnRequestGenerator created there also sets
    // up that class's static marshaller.
    SamlInitializer.initialize();
    this.serverChooser = serverChooser;
    // Only the cache is checked explicitly. A null serverChooser fails in the loop below.
    this.samlConfigurationMappingCache = Objects.requireNonNull(samlConfigurationMappingCache);
    for (LoadbalancingSamlConfiguration server : serverChooser.getServers())
    {
      // Every per-server generator shares the inherited interceptor and xmlConfiguration.
      authnRequestGeneratorMap.put(server, new AuthnRequestGenerator(server, interceptor, this.xmlConfiguration));
    }
  }

  /**
   * Create the saml request for the global eID-Server
   *
   * @param requestData see definition at {@link AbstractSamlRequestGenerator#createSamlRequestUrl(RequestData, String)}
   *
   * @return a redirect URL where the browser needs to be redirect to use the selected authentication means
   * @throws InvalidInputException when an input is wrong - you need to correct something
   * @throws SamlRequestException when something went wrong during saml request creation - this should not happen
   * @throws ServerNotFoundException when the serverpool is exhausted
   */
  @Override
  public String createSamlRequestUrl(RequestData requestData) throws InvalidInputException, SamlRequestException, ServerNotFoundException
  {
    return createSamlRequestUrl(requestData, null);
  }

  /**
   * Create the saml request for the global eID-Server
   *
   * @param requestData see {@link AbstractSamlRequestGenerator#createSamlRequestUrl(RequestData)}
   * @param relayState A String for maintaining state between your service (sp) and this client. This value will be
   *          provided in the response (see {@link de.drariren.panstar.sdk.saml.response.LoadbalancingSamlResponseHandler}). You are responsible to encode
   *          them in a cryptographically save way (e.g. encode them into a JWT signed with a key from jwks document and before decoding them, validate the JWT with your key from the JWKS). If you do not
   *          provide a RelayState, the relayState attribute will not be used in the SAML-Request. A RelayState
   *          containing only whitespaces or exceeding 80 bytes is rejected.
   *
   * @return a redirect URL where the browser needs to be redirect to use the selected authentication means
   * @throws InvalidInputException when an input is wrong - you need to correct something
   * @throws SamlRequestException when something went wrong during saml request creation - this should not happen
   * @throws ServerNotFoundException when the serverpool is exhausted
   */
  @Override
  public String createSamlRequestUrl(RequestData requestData, @Nullable String relayState)
    throws InvalidInputException, SamlRequestException, ServerNotFoundException
  {
    if (requestData == null)
    {
      throw new InvalidInputException("Request data may not be null.");
    }
    if (requestData.getUseEidas())
    {
      throw new InvalidInputException(
        "If eID authentication is used, the useEidas attribute must be set to false. Don't call the RequestData.useEidas() method.");
    }
    // isWhitespace(null) is false but isWhitespace("") is true, so a missing RelayState passes and
    // an empty one is rejected.
    if (StringUtils.isWhitespace(relayState))
    {
      throw new InvalidInputException("RelayState contains only whitespaces.");
    }
    // The limit counts UTF-8 bytes, not characters: 80 "a" pass, while 41 "ä" (82 bytes) are
    // rejected.
    if (StringUtils.isNotBlank(relayState) && relayState.getBytes(StandardCharsets.UTF_8).length > 80)
    {
      throw new InvalidInputException("RelayState may not exceed 80 bytes.");
    }

    // A server is chosen for each request; ServerNotFoundException propagates when the pool is
    // exhausted.
    SamlConfiguration samlConfiguration = selectSamlConfig();
    var authnRequestGenerator = authnRequestGeneratorMap.get(samlConfiguration);
    // Callers cannot supply an ID on this path, so the mapping key is always a freshly generated
    // "_"-prefixed UUID.
    var request = authnRequestGenerator.generateAuthnRequest(requestData, null);
    request.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");

    // The response side looks up this ID-to-configuration entry. It is stored before marshalling
    // and signing, so the entry exists even if signing later fails.
    samlConfigurationMappingCache.put(request.getID(), samlConfiguration);

    return marshallAndSignEidRequest(relayState, request, samlConfiguration, authnRequestGenerator);
  }

  private SamlConfiguration selectSamlConfig() throws ServerNotFoundException
  {
    return serverChooser.getNextServer();
  }

  /**
   * Create the SAML2 request for another eIDAS node.
   *
   * @return the SAML2 request
   * @throws InvalidInputException when an input is wrong - you need to correct something
   * @throws SamlRequestException when something went wrong during saml request creation - this should not happen
   * @throws ServerNotFoundException when the serverpool is exhausted
   */
  @Override
  public String createEidasSamlRequest(RequestData requestData)
    throws InvalidInputException, SamlRequestException, ServerNotFoundException
  {
    if (requestData == null)
    {
      throw new InvalidInputException("Request data may not be null.");
    }
    if (!requestData.getUseEidas())
    {
      throw new InvalidInputException(
        "If eIDAS authentication is used, the useEidas attribute must be set to true by calling the RequestData.useEidas() method.");
    }

    // The eIDAS path takes no RelayState, so only the useEidas flag is validated.
    SamlConfiguration samlConfiguration = selectSamlConfig();
    var authnRequestGenerator = authnRequestGeneratorMap.get(samlConfiguration);
    var request = authnRequestGenerator.generateAuthnRequest(requestData, null);

    // eIDAS requests use the POST binding, eID requests the redirect binding.
    request.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");

    samlConfigurationMappingCache.put(request.getID(), samlConfiguration);

    return marshallAndSignEidasRequest(request, samlConfiguration, authnRequestGenerator);
  }
}
