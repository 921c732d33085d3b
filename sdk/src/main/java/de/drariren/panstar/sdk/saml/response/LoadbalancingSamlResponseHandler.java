/*
 * Parses SAML responses when the configuration needed for each response is kept in a shared cache,
 * keyed by the id of the request being answered. The query-string method URL-decodes the
 * parameters and checks that they are present, then passes them to the four-argument method. That
 * method inflates the response only to read InResponseTo, fetches the cached configuration, and
 * hands everything to the base class. The base class verifies the query signature, inflates the
 * response again and validates it. The eIDAS path Base64-decodes the response and lets
 * parseToResponse look the configuration up in the same cache. An entry for the request id must
 * already be in the cache before its response arrives.
 */
package de.drariren.panstar.sdk.saml.response;

import de.drariren.panstar.sdk.saml.SamlInitializer;
import de.drariren.panstar.sdk.saml.configuration.SamlConfiguration;
import de.drariren.panstar.sdk.saml.configuration.SamlConfigurationException;
import de.drariren.panstar.sdk.saml.exception.SamlAuthenticationException;
import de.drariren.panstar.sdk.saml.exception.UnsuccessfulSamlAuthenticationProcessException;
import de.drariren.panstar.sdk.utils.exception.InvalidInputException;
import de.drariren.panstar.sdk.utils.exception.XmlException;
import de.drariren.panstar.sdk.utils.saml.SAMLUtils;
import de.drariren.panstar.sdk.utils.xml.XmlUtils;

import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.DataFormatException;

import javax.cache.Cache;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.core.config.InitializationException;
import org.w3c.dom.Document;

/**
 * Loadbalancing-aware variant of the SAML response handler. This class accepts the SAML response query parameter
 * and parses it while consulting the current SAML configuration from the corresponding SAML request that is stored
 * in the mapping cache.
 */
public class LoadbalancingSamlResponseHandler extends AbstractSamlResponseHandler
{

    /**
     * Shared with whatever code issues the requests; this class only reads from it and never adds
     * or removes entries.
     */
    private final Cache<String, SamlConfiguration> samlConfigurationMappingCache;

    /**
     * Default constructor that also initializes the SAML library
     *
     * @param samlConfigurationMappingCache A cache of SAML configurations that map to the corresponding SAML request id
     * @throws InitializationException if the SAML library could not be initialized
     */
    public LoadbalancingSamlResponseHandler(Cache<String, SamlConfiguration> samlConfigurationMappingCache)
            throws InitializationException
    {
        // The null check runs first, so a null cache fails with NullPointerException before the
        // SAML library is initialized.
        this.samlConfigurationMappingCache = Objects.requireNonNull(samlConfigurationMappingCache);
        SamlInitializer.initialize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProcessedSamlResult parseSamlResponse(String queryString) throws SamlConfigurationException,
            InvalidInputException, SamlAuthenticationException, UnsuccessfulSamlAuthenticationProcessException
    {
        // Values are URL-decoded, so SAMLResponse and Signature arrive here already decoded; a
        // repeated parameter name makes getParameterList throw IllegalArgumentException.
        Map<String, String> parameterList = getParameterList(queryString, true);
        if (!parameterList.containsKey("SAMLResponse") || !parameterList.containsKey("Signature")
                || !parameterList.containsKey("SigAlg"))
        {
            // The message lists both the required names and the names actually found, e.g.
            // "SAMLResponse,Signature,SigAlg" against "SAMLResponse,SigAlg".
            throw new InvalidInputException(
                    String.format("Given query string misses some parameter. Necessary are: %s. Found parameter: %s",
                            String.join(",", List.of("SAMLResponse", "Signature", "SigAlg")),
                            String.join(",", parameterList.keySet())));
        }
        // RelayState is optional: Map.get returns null when it is missing, and the four-argument
        // method accepts null for it.
        return parseSamlResponse(parameterList.get("SAMLResponse"), parameterList.get("RelayState"),
                parameterList.get("Signature"), parameterList.get("SigAlg"));
    }

    @Override
    public ProcessedSamlEidasResult parseEidasSamlResponse(String samlResponse)
            throws SamlConfigurationException, InvalidInputException,
            SamlAuthenticationException, UnsuccessfulSamlAuthenticationProcessException
    {

        // The MIME decoder tolerates line breaks in the Base64 text. The inline response signature
        // is checked (true) but assertion signatures are not (false). If no cache entry exists,
        // parseToResponse throws SamlConfigurationException.
        return new ProcessedSamlEidasResult(parseToResponse(Base64.getMimeDecoder().decode(samlResponse),
                true,
                false,
                inResponseTo -> Optional.ofNullable(samlConfigurationMappingCache.get(inResponseTo))));
    }

    @Override
    public ProcessedSamlResult parseSamlResponse(String samlResponse, @Nullable String relayState, String signature,
            String signatureAlgorithm)
            throws SamlConfigurationException, InvalidInputException, SamlAuthenticationException,
            UnsuccessfulSamlAuthenticationProcessException
    {
        // Do basic checks for presence and non-emptyness, not the actual content
        if (StringUtils.isBlank(samlResponse))
        {
            // isBlank rejects null, empty and whitespace-only input, even though the messages
            // mention only null.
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

        byte[] samlResponseBytes;
        try
        {
            // The inflated bytes serve only to find InResponseTo;
            // parseSamlResponseWithConfiguration inflates the original string again after checking
            // the query signature.
            samlResponseBytes = SAMLUtils.inflate(samlResponse);
        }
        catch (DataFormatException e)
        {
            throw new InvalidInputException("samlResponse not in expected format", e);
        }

        String inResponseTo = getInResponseToFromSamlResponse(samlResponseBytes);
        // Here an unknown id raises InvalidInputException, while the eIDAS path reports a missing
        // entry as SamlConfigurationException.
        SamlConfiguration samlConfiguration = Optional.ofNullable(samlConfigurationMappingCache.get(inResponseTo))
                .orElseThrow(() -> new InvalidInputException("Unknown inResponseTo attribute value in SAML response"));

        // Passes the original, still-deflated string on, because the base method checks the query
        // signature over that exact string before parsing it.
        return parseSamlResponseWithConfiguration(samlResponse, relayState, signature, signatureAlgorithm,
                samlConfiguration);
    }

    private static String getInResponseToFromSamlResponse(byte[] samlResponseBytes)
            throws InvalidInputException
    {
        Document samlResponseDocument;
        try
        {
            samlResponseDocument = XmlUtils.toDocument(new String(samlResponseBytes, StandardCharsets.UTF_8));
        }
        catch (XmlException e)
        {
            throw new InvalidInputException("Cannot parse the SAML response", e);
        }

        // A new XPath is created on each call, so no XPath state is shared between concurrent
        // requests.
        XPath xPath = XPathFactory.newInstance().newXPath();
        xPath.setNamespaceContext(new NamespaceContext()
        {
            @Override
            public String getNamespaceURI(String prefix)
            {
                // Only the saml2p prefix is bound, to the SAML 2.0 protocol namespace, which the
                // expression below needs to match the root element.
                if ("saml2p".equals(prefix))
                {
                    return "urn:oasis:names:tc:SAML:2.0:protocol";
                }
                else
                {
                    // Any other prefix maps to no namespace.
                    return "";
                }
            }

            @Override
            public String getPrefix(String namespaceURI)
            {
                // Reverse lookups are not supported: getPrefix always gives an empty string and
                // getPrefixes gives null.
                return "";
            }

            @Override
            public Iterator<String> getPrefixes(String namespaceURI)
            {
                return null;
            }
        });
        String expression = "/saml2p:Response/@InResponseTo";
        try
        {
            // With XPathConstants.STRING, a missing InResponseTo attribute yields an empty string
            // rather than an exception, and that empty string is then used as the cache key.
            return (String) xPath.compile(expression).evaluate(samlResponseDocument, XPathConstants.STRING);
        }
        catch (XPathExpressionException e)
        {
            throw new InvalidInputException("Cannot extract InResponseTo attribute from SAML response", e);
        }
    }
}
