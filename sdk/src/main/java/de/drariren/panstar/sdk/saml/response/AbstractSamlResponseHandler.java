package de.drariren.panstar.sdk.saml.response;

import de.drariren.panstar.sdk.saml.configuration.SamlConfiguration;
import de.drariren.panstar.sdk.saml.configuration.SamlConfigurationException;
import de.drariren.panstar.sdk.saml.exception.SamlAuthenticationException;
import de.drariren.panstar.sdk.saml.exception.UnsuccessfulSamlAuthenticationProcessException;
import de.drariren.panstar.sdk.utils.exception.InvalidInputException;
import de.drariren.panstar.sdk.utils.saml.SAMLUtils;
import de.drariren.panstar.sdk.utils.saml.SamlDecrypterUtils;
import de.drariren.panstar.sdk.utils.xml.XMLSignatureHandler;

import jakarta.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.zip.DataFormatException;

import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.xmlsec.encryption.support.Decrypter;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Shared parsing and validation steps for SAML responses. Subclasses decide how the SAML
 * configuration for a response is found and which signatures are checked.
 */
public abstract class AbstractSamlResponseHandler
{


    private static final Logger LOG = LoggerFactory.getLogger(AbstractSamlResponseHandler.class);

    /**
     * Whether the assertion time should be checked (whether the current time is in the assertion window). This is not
     * final to be able to test it.
     */
    protected boolean checkAssertionTime = true;

    /**
     * Parses a SAML response as binary into a {@link Response}, optionally verifying the response and assertion
     * signatures (if it contains one). If the response contains an assertion in the {@link Response#getEncryptedAssertions()}
     * field, it is decrypted, added to the {@link Response#getAssertions()} field and removed from the
     * encryptedAssertions field.
     *
     * @param samlResponse                The plaintext SAML response
     * @param checkResponseInlineSignature If the inline signature, as opposed to the outer signature of the SAML query,
     *                                     which is contained in {@code sigAlg} and {@code signature}, should be checked
     * @param checkAssertionSignature      If the assertion, if any, should be checked
     * @param samlConfigurationMapper      A function mapping the SAML request id from the response to a {@link SamlConfiguration}
     */
    protected ParsedResponse parseToResponse(byte[] samlResponse, boolean checkResponseInlineSignature, boolean checkAssertionSignature,
                                             Function<String, Optional<SamlConfiguration>> samlConfigurationMapper)
            throws SamlAuthenticationException, InvalidInputException, SamlConfigurationException
    {
        Response response;
        try
        {
            Document document = XMLObjectProviderRegistrySupport.getParserPool()
                    .parse(new ByteArrayInputStream(samlResponse));
            Unmarshaller um = XMLObjectProviderRegistrySupport.getUnmarshallerFactory()
                    .getUnmarshaller(document.getDocumentElement());
            response = (Response)um.unmarshall(document.getDocumentElement());
        }
        catch (XMLParserException | UnmarshallingException | NullPointerException e)
        {
            // A root element with no registered unmarshaller leaves um null. The resulting
            // NullPointerException is reported as invalid input, like a parse error.
            throw new InvalidInputException("Could not parse or unmarshal the saml response!", e);
        }
        // The configuration is looked up by InResponseTo, the id of the request being answered.
        // Both the verifying certificate and the decryption key come from it, so the lookup must
        // come before signature checking and decryption. A null InResponseTo is passed to the
        // mapper unchanged.
        String inResponseTo = response.getInResponseTo();
        SamlConfiguration samlConfiguration = samlConfigurationMapper.apply(inResponseTo)
                .orElseThrow(() -> new SamlConfigurationException(
                        "Could not find saml configuration for authn request id %s".formatted(inResponseTo)));

        // This is the XML signature embedded in the Response element. It is separate from the
        // query signature of the redirect binding.
        if (checkResponseInlineSignature)
        {
            try
            {
                XMLSignatureHandler.checkSignature(response.getSignature(),
                        new X509Certificate[] {samlConfiguration.getSamlKeyMaterial()
                                .getSamlResponseSignatureValidatingCertificate()});
            }
            catch (SignatureException e)
            {
                throw new SamlAuthenticationException(e);
            }
        }

        // Decrypted entries are collected here and removed after the loop, so the encrypted list
        // is not changed while it is being iterated.
        Set<EncryptedAssertion> decryptedAssertions = new HashSet<>();
        // One credential built from the configured decryption key pair serves every encrypted
        // assertion.
        BasicCredential simpleCredential = CredentialSupport.getSimpleCredential(samlConfiguration.getSamlKeyMaterial()
                        .getSamlResponseDecryptionKeyPair().getPublic(),
                samlConfiguration.getSamlKeyMaterial().getSamlResponseDecryptionKeyPair().getPrivate());
        for (EncryptedAssertion encryptedAssertion : response.getEncryptedAssertions())
        {
            Decrypter decr = SamlDecrypterUtils.setupDecrypter(simpleCredential);
            // Each decrypted assertion becomes the root of its own new DOM document instead of
            // staying inside the encrypted data's document.
            decr.setRootInNewDocument(true);
            try
            {
                // One failing assertion aborts the whole parse. Assertions already added stay on
                // the response object, but that object is not returned.
                response.getAssertions().add((Assertion) decr.decryptData(encryptedAssertion.getEncryptedData()));
                decryptedAssertions.add(encryptedAssertion);
            }
            catch (DecryptionException e)
            {
                throw new SamlAuthenticationException("Could not decrypt assertion", e);
            }
        }

        // Now, all assertions have been decrypted and added to response.getAssertions().
        // Remove them from the list of encrypted assertions
        response.getEncryptedAssertions().removeAll(decryptedAssertions);

        // This runs after decryption, so decrypted assertions are covered as well. With no
        // assertions, nothing is checked.
        if (checkAssertionSignature)
        {
            for (Assertion assertion : response.getAssertions())
            {
                try
                {
                    XMLSignatureHandler.checkSignature(assertion.getSignature(), new X509Certificate[] {
                            samlConfiguration.getSamlKeyMaterial().getSamlResponseSignatureValidatingCertificate()});
                }
                catch (SignatureException e)
                {
                    throw new SamlAuthenticationException(e);
                }
            }
        }

        // The time-check flag is captured as it is at this moment.
        return new ParsedResponse(response, checkAssertionTime);
    }

    /**
     * Validate if the SAML response is valid and contains all the data that is expected.
     *
     * @param parsedResponse       as input
     * @param destination          if set the destination in the SAML response must match this value
     * @param audienceRestriction  if set the audience restriction in the SAML response must match this value
     * @throws SamlAuthenticationException if the audience restriction caused an error
     */
    protected void validateSamlResponse(ParsedResponse parsedResponse, Optional<URL> destination,
            String audienceRestriction) throws SamlAuthenticationException
    {
        LOG.trace("validating parsed saml response");
        if (destination.isPresent() && !StringUtils.equals(destination.get().toString(), parsedResponse.getResponse().getDestination()))
        {
            throw new SamlAuthenticationException(
                    "expected destination does not match the real destination: \n\texpected destination: "
                            + destination.get()
                            + "\n\treal destination: " + parsedResponse.getResponse().getDestination());
        }
        // Assertions are validated whatever the status is. The status only affects the trace log
        // below.
        validateParsedAssertions(parsedResponse, audienceRestriction);
        if (parsedResponse.isStatusSuccess())
        {
            LOG.trace("saml response was parsed successfully");
        }
    }

    /**
     * Validate the parsed assertion. Audience restriction and assertion time are checked.
     *
     * @param parsedResponse      with results of a parsed saml response
     * @param audienceRestriction the audience restriction which should match with the one in the assertion
     * @throws SamlAuthenticationException if the assertion does not match the expected values for audience restriction, issue instant or not on or after
     */
    protected void validateParsedAssertions(ParsedResponse parsedResponse, String audienceRestriction)
            throws SamlAuthenticationException
    {
        ParsedAssertion parsedAssertion = parsedResponse.getAssertion();
        // A null audienceRestriction or a response without an assertion skips the audience check.
        if (audienceRestriction != null && parsedAssertion != null)
        {
            // Exactly one audience is accepted; zero or two fail even if one of them matches.
            if (parsedAssertion.getAudienceRestrictions().size() != 1)
            {
                throw new SamlAuthenticationException("audience restriction must contain exactly a single element but it contains '"
                        + parsedAssertion.getAudienceRestrictions().size() + "' elements.");
            }
            if (!parsedAssertion.getAudienceRestrictions().get(0).equals(audienceRestriction))
            {
                throw new SamlAuthenticationException("audience restriction was expected to be for audience '"
                        + audienceRestriction
                        + "' but it is for '"
                        + parsedAssertion.getAudienceRestrictions().get(0) + "'");
            }
        }

        // This is skipped when the flag is off or when there is no assertion.
        if (checkAssertionTime && parsedAssertion != null)
        {
            // issueInstant, with a tolerance of 10 seconds
            Instant currentTime = Instant.now();
            // The issue instant may lie up to 10 seconds ahead of local time. At 12:00:00, an
            // instant of 12:00:05 passes and 12:00:11 fails.
            if (currentTime.plusSeconds(10).isBefore(parsedAssertion.getAssertion().getIssueInstant()))
            {
                throw new SamlAuthenticationException("SAML response is not yet valid: (issueInstant = "
                        + parsedAssertion.getAssertion().getIssueInstant() + ")");
            }

            // notOnOrAfter
            if (currentTime.isAfter(parsedAssertion.getNotOnOrAfter()))
            {
                // notOnOrAfter has no tolerance. Because isAfter is strict, an assertion checked
                // at exactly that instant still passes.
                throw new SamlAuthenticationException("SAML response has expired: (notOnOrAfter = "
                        + parsedAssertion.getNotOnOrAfter() + ")");
            }
        }
    }

    /**
     * Split parameter list by '&' and '='
     *
     * @param queryString     SAML query string or HTTP post body which is to be converted to the result map
     * @param urlDecodeValues if the values should be URL decoded
     * @return if successful a map with key-value pairs of all query parameters
     */
    protected static Map<String, String> getParameterList(String queryString, boolean urlDecodeValues)
    {
        // Example: "a=1&b=&c" gives a="1", b="" and c="". Only values are decoded, never keys. URL
        // decoding turns "+" into a space, so "x=a+b" gives "a b".
        Map<String, String> ret = new HashMap<>();
        // A null queryString throws NullPointerException. An empty string yields the single entry
        // ""="".
        for (String parameter : queryString.split("&"))
        {
            String[] parameterKeyValueSplit = parameter.split("=");
            String key = parameterKeyValueSplit[0];
            if (parameterKeyValueSplit.length == 1)
            {
                LOG.info("Parameter has no value: {}", key);
            }
            if (ret.containsKey(key))
            {
                // A repeated key throws IllegalArgumentException, not InvalidInputException.
                throw new IllegalArgumentException("Parameter must be unique: " + key);
            }
            String value = parameterKeyValueSplit.length == 1 ? "" : parameterKeyValueSplit[1];
            ret.put(key, urlDecodeValues ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
        }
        return ret;
    }

    /**
     * This affects later validateParsedAssertions calls and any ParsedResponse created afterwards.
     */
    void setCheckAssertionTime(boolean checkAssertionTime)
    {
        this.checkAssertionTime = checkAssertionTime;
    }

    /**
     * Verifies the validity of a SAML response that should be contained in the given query string.
     *
     * @param samlResponse       The base64 and deflate encoded SAML response
     * @param relayState         The original relay state as sent in the SAML query
     * @param signature          The signature that is contained in the SAML query
     * @param signatureAlgorithm The signature algorithm used for the signature in the SAML query
     * @return The parsed SAML result
     */
    protected ProcessedSamlResult parseSamlResponseWithConfiguration(String samlResponse, @Nullable String relayState,
            String signature, String signatureAlgorithm, SamlConfiguration samlConfig)
            throws SamlConfigurationException, InvalidInputException, SamlAuthenticationException,
            UnsuccessfulSamlAuthenticationProcessException
    {

        // Do basic checks for presence and non-emptyness, not the actual content
        if (StringUtils.isBlank(samlResponse))
        {
            // Null, empty and whitespace-only values are all rejected.
            throw new InvalidInputException("Argument samlResponse may not be null!");
        }
        if (StringUtils.isBlank(signature))
        {
            throw new InvalidInputException("Argument signature may not be null!");
        }
        if (StringUtils.isBlank(signatureAlgorithm))
        {
            throw new InvalidInputException("Argument signatureAlgorithm may not be null!");
        }

        // First of, check the signature of the SAML query (not the response-internal signature!)
        if (!SAMLUtils.checkQuerySignature(samlResponse, relayState, signatureAlgorithm, signature,
                samlConfig.getSamlKeyMaterial().getSamlResponseSignatureValidatingCertificate(), false))
        {
            throw new SamlAuthenticationException("Signature is invalid!");
        }

        // Inflation only happens after the query signature has passed, so data that fails that
        // check is never decompressed or parsed.
        byte[] samlResponseBytes;
        try
        {
            samlResponseBytes = SAMLUtils.inflate(samlResponse);
        }
        catch (DataFormatException e)
        {
            throw new InvalidInputException("samlResponse not in expected format", e);
        }

        // Both inline checks are off, so authenticity here rests on the query signature checked
        // above. The mapper ignores the id and always returns samlConfig.
        ParsedResponse parsedResponse = parseToResponse(samlResponseBytes,
                false,
                false,
                inResponseTo -> Optional.of(samlConfig));

        // Destination must equal the configured receiver URL, and the audience must equal the
        // entity id.
        validateSamlResponse(parsedResponse,
                samlConfig.getSamlServiceProviderConfiguration().getSamlResponseReceiverUrl(),
                samlConfig.getSamlServiceProviderConfiguration().getSamlEntityId());

        return new ProcessedSamlResult(parsedResponse);

    }

    /**
     * Parses a SAML query string to a {@link ProcessedSamlResult}
     *
     * @param queryString The SAML query string
     * @return The parsed SamlResult
     */
    public abstract ProcessedSamlResult parseSamlResponse(String queryString) throws InvalidInputException,
            SamlAuthenticationException, UnsuccessfulSamlAuthenticationProcessException, SamlConfigurationException;

    /**
     * Parses a eIDAS SAML response to a {@link ProcessedSamlEidasResult}
     *
     * @param samlResponse The Base64-encoded eIDAS SAML response
     * @return The parsed {@link ProcessedSamlEidasResult}
     * @throws InvalidInputException
     * @throws SamlAuthenticationException
     * @throws UnsuccessfulSamlAuthenticationProcessException
     */
    public abstract ProcessedSamlEidasResult parseEidasSamlResponse(String samlResponse) throws InvalidInputException,
            SamlAuthenticationException, UnsuccessfulSamlAuthenticationProcessException, SamlConfigurationException;

    /**
     * Parse, verify and finally decrypt a deflated+base64-encoded, URL-encoded SAML response.
     *
     * @param samlResponse       The standard Base64-encoded SAML response as it is returned from the IdP
     * @param relayState         The relay state that was contained in the SAML query url
     * @param signature          The signature that is contained int he SAML query url
     * @param signatureAlgorithm The signature algorithm used for verifying the SAML query
     * @return A {@link ProcessedSamlResult} instance containing the parsed data
     */
    public abstract ProcessedSamlResult parseSamlResponse(String samlResponse, @Nullable String relayState,
            String signature, String signatureAlgorithm) throws InvalidInputException, SamlAuthenticationException,
            UnsuccessfulSamlAuthenticationProcessException, SamlConfigurationException;


}
