package de.drariren.panstar.sdk.saml.request;

import de.drariren.panstar.sdk.saml.SamlInitializer;
import de.drariren.panstar.sdk.saml.configuration.SamlConfiguration;
import de.drariren.panstar.sdk.saml.configuration.SamlConfigurationException;
import de.drariren.panstar.sdk.saml.configuration.SamlConfigurationHelper;
import de.drariren.panstar.sdk.saml.configuration.XmlConfiguration;
import de.drariren.panstar.sdk.saml.exception.SamlRequestException;
import de.drariren.panstar.sdk.utils.RequestData;
import de.drariren.panstar.sdk.utils.exception.InvalidInputException;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.core.config.InitializationException;

/**
 * Generator class to create the necessary parameter to perform a SAML authentication against the AusweisApp.
 */
public class SamlRequestGenerator extends AbstractSamlRequestGenerator
{

  private final SamlConfiguration samlConfiguration;

  private final AuthnRequestGenerator authnRequestGenerator;

  public SamlRequestGenerator(SamlConfiguration samlConfiguration)
    throws InvalidInputException, InitializationException, SamlRequestException, SamlConfigurationException
  {
    // Without an XmlConfiguration argument a default one is used.
    super(new XmlConfiguration());
    this.samlConfiguration = samlConfiguration;
    // The configuration is checked before OpenSAML initialisation, so an invalid configuration
    // fails before anything is initialised.
    SamlConfigurationHelper.checkSamlConfiguration(this.samlConfiguration);
    // Initialisation must precede creating the AuthnRequestGenerator, whose first construction
    // sets up that class's static marshaller.
    SamlInitializer.initialize();
    // With no parameter of that name in this constructor, xmlConfiguration here is the inherited
    // field.
    this.authnRequestGenerator = new AuthnRequestGenerator(this.samlConfiguration, interceptor, xmlConfiguration);
  }

  public SamlRequestGenerator(SamlConfiguration samlConfiguration, XmlConfiguration xmlConfiguration)
    throws InvalidInputException, InitializationException, SamlRequestException, SamlConfigurationException
  {
    // Unlike the load-balancing generator, this constructor has no fallback for a null
    // XmlConfiguration.
    super(xmlConfiguration);
    this.samlConfiguration = samlConfiguration;
    SamlConfigurationHelper.checkSamlConfiguration(this.samlConfiguration);
    SamlInitializer.initialize();
    // Here xmlConfiguration is the constructor parameter, not the inherited field.
    this.authnRequestGenerator = new AuthnRequestGenerator(this.samlConfiguration, interceptor, xmlConfiguration);
  }

  /**
   * Create the saml request URL for the global eID-Server
   *
   * @param requestData see definition at {@link AbstractSamlRequestGenerator#createSamlRequestUrl(RequestData, String)}
   *
   * @return a redirect URL where the browser needs to be redirect to use the selected authentication means
   * @throws InvalidInputException when an input is wrong - you need to correct something
   * @throws SamlRequestException when something went wrong during saml request creation - this should not happen
   */
  @Override
  public String createSamlRequestUrl(RequestData requestData)
    throws InvalidInputException, SamlRequestException
  {
    // A null ID makes the AuthnRequestGenerator create an "_"-prefixed UUID.
    return createSamlRequestUrl(requestData, null, null);
  }

  /**
   * Create the saml request URL for the global eID-Server
   *
   * @param requestData see {@link AbstractSamlRequestGenerator#createSamlRequestUrl(RequestData)}
   * @param relayState A String for maintaining state between your service (sp) and this client. This value will be
   *          provided in the response (see {@link de.drariren.panstar.sdk.saml.response.SamlResponseHandler}). You are responsible to encode
   *          them in a cryptographically save way (e.g. encode them into a JWT signed with a key from jwks document and before decoding them, validate the JWT with your key from the JWKS). If you do not
   *          provide a RelayState, the relayState attribute will not be used in the SAML-Request. A RelayState
   *          containing only whitespaces or exceeding 80 bytes is rejected.
   *
   * @return a redirect URL where the browser needs to be redirect to use the selected authentication means
   * @throws InvalidInputException when an input is wrong - you need to correct something
   * @throws SamlRequestException when something went wrong during saml request creation - this should not happen
   */
  @Override
  public String createSamlRequestUrl(RequestData requestData, @Nullable String relayState)
    throws InvalidInputException, SamlRequestException
  {
    return createSamlRequestUrl(requestData, relayState, null);
  }

  /**
   * Create the saml request URL for the specified eID-Server
   *
   *
   * @param requestData See {@link AbstractSamlRequestGenerator#createSamlRequestUrl(RequestData, String)}
   * @param relayState See {@link AbstractSamlRequestGenerator#createSamlRequestUrl(RequestData, String)}
   * @param authnRequestId The id of the AuthnRequest. It may not start with a number, otherwise an {@link InvalidInputException} is thrown. If the id is null/blank, a valid id will be generated.
   *
   * @return a redirect URL where the browser needs to be redirect to use the selected authentication means
   * @throws InvalidInputException when an input is wrong - you need to correct something
   * @throws SamlRequestException when something went wrong during saml request creation - this should not happen
   */
  @SuppressWarnings("java:S1874")
  public String createSamlRequestUrl(RequestData requestData, @Nullable String relayState, @Nullable String authnRequestId)
    throws InvalidInputException, SamlRequestException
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
    // isWhitespace("") is true, so an empty RelayState is rejected while null is accepted and
    // means no RelayState.
    if (StringUtils.isWhitespace(relayState))
    {
      throw new InvalidInputException("RelayState contains only whitespaces.");
    }
    // Bytes are counted in UTF-8: 80 ASCII characters pass, 41 two-byte characters (82 bytes) do
    // not. These checks match the load-balancing generator's.
    if (StringUtils.isNotBlank(relayState) && relayState.getBytes(StandardCharsets.UTF_8).length > 80)
    {
      throw new InvalidInputException("RelayState may not exceed 80 bytes.");
    }

    // A caller ID is passed through and rejected if it starts with a digit. No ID mapping is kept,
    // because there is only one configuration to evaluate the response with.
    var request = authnRequestGenerator.generateAuthnRequest(requestData, authnRequestId);
    request.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");

    return marshallAndSignEidRequest(relayState, request, samlConfiguration, authnRequestGenerator);
  }

  /**
   * Create the SAML2 request for another eIDAS node.
   *
   * @return the SAML2 request
   * @throws InvalidInputException when an input is wrong - you need to correct something
   * @throws SamlRequestException when something went wrong during saml request creation - this should not happen
   */
  @Override
  public String createEidasSamlRequest(RequestData requestData)
    throws InvalidInputException, SamlRequestException
  {
    // A null ID leads to a generated one.
    return createEidasSamlRequest(requestData, null);
  }

  /**
   * Create the SAML2 request for another eIDAS node.
   *
   * @return the SAML2 request
   * @throws InvalidInputException when an input is wrong - you need to correct something
   * @throws SamlRequestException when something went wrong during saml request creation - this should not happen
   */
  public String createEidasSamlRequest(RequestData requestData, @Nullable String authnRequestId)
    throws InvalidInputException, SamlRequestException
  {
    // The eIDAS path takes no RelayState, so only the request data and its useEidas flag are
    // validated.
    if (requestData == null)
    {
      throw new InvalidInputException("Request data may not be null.");
    }
    if (!requestData.getUseEidas())
    {
      throw new InvalidInputException(
        "If eIDAS authentication is used, the useEidas attribute must be set to true by calling the RequestData.useEidas() method.");
    }
    // A caller-supplied ID follows the same rules as on the eID path: blank means generated, and a
    // leading digit is rejected.
    var request = authnRequestGenerator.generateAuthnRequest(requestData, authnRequestId);
    request.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");

    return marshallAndSignEidasRequest(request, samlConfiguration, authnRequestGenerator);
  }
}
