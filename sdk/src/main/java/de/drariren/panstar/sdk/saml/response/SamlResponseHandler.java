/*
 * Parses and checks SAML responses against one fixed SamlConfiguration, which the constructor
 * validates. A query string is split into parameters and handed to the four-argument overload when
 * SAMLResponse, Signature and SigAlg are all present. That overload delegates to
 * parseSamlResponseWithConfiguration with the stored configuration. The eIDAS variant instead
 * decodes a Base64 response body and passes it to parseToResponse.
 */
package de.drariren.panstar.sdk.saml.response;

import de.drariren.panstar.sdk.saml.SamlInitializer;
import de.drariren.panstar.sdk.saml.configuration.SamlConfiguration;
import de.drariren.panstar.sdk.saml.configuration.SamlConfigurationException;
import de.drariren.panstar.sdk.saml.configuration.SamlConfigurationHelper;
import de.drariren.panstar.sdk.saml.exception.SamlAuthenticationException;
import de.drariren.panstar.sdk.saml.exception.UnsuccessfulSamlAuthenticationProcessException;
import de.drariren.panstar.sdk.utils.exception.InvalidInputException;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.opensaml.core.config.InitializationException;

/**
 * This class is responsible for parsing and verifying a saml response
 */
public class SamlResponseHandler extends AbstractSamlResponseHandler
{

  /**
   * Shared by every parse call; it is set once and never replaced.
   */
  private final SamlConfiguration samlConfiguration;

  /**
   * The configuration is checked before OpenSAML is initialised, so a configuration rejected by
   * the check stops construction before initialisation runs.
   */
  public SamlResponseHandler(@Nonnull SamlConfiguration samlConfiguration) throws InitializationException, InvalidInputException, SamlConfigurationException
  {
    this.samlConfiguration = samlConfiguration;
    SamlConfigurationHelper.checkSamlConfiguration(this.samlConfiguration);
    SamlInitializer.initialize();
  }

  /**
   * This method parses a saml response from an eid service
   *
   * @param queryString the raw query string
   * @return the parsed and verified saml result
   */
  @Override
  public ProcessedSamlResult parseSamlResponse(String queryString) throws InvalidInputException,
    SamlAuthenticationException,
    UnsuccessfulSamlAuthenticationProcessException,
    SamlConfigurationException
  {
    final Map<String, String> parameterList = getParameterList(queryString, true);
    // All three parameters are required. RelayState is optional and reaches the overload as null
    // when it is absent, since Map.get returns null for a missing key.
    if (parameterList.containsKey("SAMLResponse")
        && parameterList.containsKey("Signature")
        && parameterList.containsKey("SigAlg"))
    {
      return parseSamlResponse(parameterList.get("SAMLResponse"),
                               parameterList.get("RelayState"),
                               parameterList.get("Signature"),
                               parameterList.get("SigAlg"));
    }
    // The message lists the names of the parameters found in the query string.
    throw new InvalidInputException(String.format("Given query string misses some parameter. Necessary are: %s. Found parameter: %s",
                                                  String.join(",", List.of("SAMLResponse", "Signature", "SigAlg")),
                                                  String.join(",",
                                                              parameterList.keySet())));
  }

  @Override
  public ProcessedSamlEidasResult parseEidasSamlResponse(String samlResponse) throws SamlConfigurationException,
    InvalidInputException,
    SamlAuthenticationException,
    UnsuccessfulSamlAuthenticationProcessException
  {
    // The MIME decoder tolerates line breaks in the Base64 text. The configuration lookup ignores
    // the InResponseTo value it receives and always supplies this handler's configuration.
    return new ProcessedSamlEidasResult(parseToResponse(Base64.getMimeDecoder().decode(samlResponse),
                                                        true,
                                                        false,
                                                        inResponseTo -> Optional.of(samlConfiguration)));
  }

  @Override
  public ProcessedSamlResult parseSamlResponse(String samlResponse,
                                               @Nullable String relayState,
                                               String signature,
                                               String signatureAlgorithm) throws SamlConfigurationException,
    InvalidInputException,
    SamlAuthenticationException,
    UnsuccessfulSamlAuthenticationProcessException
  {

    // No checks happen here; the stored configuration is the only thing added to the caller's
    // arguments.
    return parseSamlResponseWithConfiguration(samlResponse,
                                              relayState,
                                              signature,
                                              signatureAlgorithm,
                                              samlConfiguration);
  }

}
