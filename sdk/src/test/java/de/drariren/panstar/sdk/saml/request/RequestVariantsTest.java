/*
 * Checks two ways of building SAML requests beyond the plain generator. The first test runs a
 * load-balancing generator over two server configurations. It shares a JCache map from request ID
 * to the configuration that served the request, and covers eID redirect URLs, eIDAS requests and
 * an empty server list. The second test registers hooks on a generator's creation interceptor and
 * checks that each hook shows up in the signed redirect URL. It then checks that reset restores
 * the default provider name, digest and encrypted extensions.
 */
package de.drariren.panstar.sdk.saml.request;

import static de.drariren.panstar.sdk.saml.SamlTestSupport.configuration;
import static de.drariren.panstar.sdk.saml.SamlTestSupport.extension;
import static de.drariren.panstar.sdk.saml.SamlTestSupport.inflateRequest;
import static de.drariren.panstar.sdk.saml.SamlTestSupport.queryParameters;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.panstar.sdk.saml.SamlTestSupport;
import de.drariren.panstar.sdk.saml.configuration.LoadbalancingSamlConfiguration;
import de.drariren.panstar.sdk.saml.configuration.SamlConfiguration;
import de.drariren.panstar.sdk.utils.RequestData;
import de.drariren.panstar.sdk.utils.loadbalancing.ServerChooser;
import de.drariren.panstar.sdk.utils.loadbalancing.ServerNotFoundException;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.cache.Cache;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;

import org.junit.jupiter.api.Test;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.xmlsec.encryption.EncryptedData;

class RequestVariantsTest
{

  @Test
  void loadbalancedRequestsAreSpreadAndTheirConfigurationIsStored() throws Exception
  {
    var first = configuration("http://localhost:8081/saml", "sp-rsa", "server-rsa");
    var second = configuration("http://localhost:8082/saml", "sp-ec", "server-ec");
    // Store-by-reference keeps the configuration objects themselves in the cache, which the
    // assertSame checks below need; a store-by-value cache could hand back copies. createCache
    // throws if the default manager already holds a cache with this name.
    Cache<String, SamlConfiguration> cache = Caching.getCachingProvider()
      .getCacheManager()
      .createCache("requestMapping", new MutableConfiguration<String, SamlConfiguration>().setStoreByValue(false));
    var generator = new LoadbalancingSamlRequestGenerator(new ServerChooser<LoadbalancingSamlConfiguration>(List.of(first,
      second)), cache, null);

    // The URL prefixes show that the first call goes to the first configuration in the list and
    // the second call to the second. The eIDAS request below, the third call, comes back to the
    // first.
    String firstUrl = generator.createSamlRequestUrl(SamlRequestGeneratorTest.eidRequestData(), "state");
    String secondUrl = generator.createSamlRequestUrl(SamlRequestGeneratorTest.eidRequestData());
    assertTrue(firstUrl.startsWith("http://localhost:8081/saml?"));
    assertTrue(secondUrl.startsWith("http://localhost:8082/saml?"));
    AuthnRequest secondRequest = inflateRequest(queryParameters(secondUrl).get("SAMLRequest"));
    // The cache key is the ID inside the SAMLRequest, so a later response can be matched to the
    // server configuration that produced the request.
    assertSame(second, cache.get(secondRequest.getID()));
    assertTrue(extension(secondRequest, "server-ec").getRequestedAttributes().getAttributes().size() > 0);

    var eidasRequestData = new RequestData().useEidas();
    AuthnRequest eidasRequest = SamlTestSupport.unmarshall(Base64.getMimeDecoder()
      .decode(generator.createEidasSamlRequest(eidasRequestData)));
    assertSame(first, cache.get(eidasRequest.getID()));

    // With no configurations there is nothing to choose, and the call throws
    // ServerNotFoundException instead of building a URL.
    var empty = new LoadbalancingSamlRequestGenerator(new ServerChooser<>(List.of()), cache, null);
    assertThrows(ServerNotFoundException.class, () -> empty.createSamlRequestUrl(SamlRequestGeneratorTest.eidRequestData()));
  }

  @Test
  void interceptorHooksChangeTheRequestUntilReset() throws Exception
  {
    var generator = new SamlRequestGenerator(configuration("http://localhost:8081/saml", "sp-rsa", "server-rsa"));
    // The hooks chain on the interceptor and stay registered on the generator, so they act on
    // every later request until reset is called.
    generator.getSamlRequestCreationInterceptor()
      .modifyAuthnRequest(request -> {
        request.setProviderName("changed");
        return request;
      })
      .modifyMarshalledAuthnRequest(element -> {
        element.setAttribute("Consent", "urn:oasis:names:tc:SAML:2.0:consent:obtained");
        return element;
      })
      .modifySignatureDigestAlgo(digest -> "SHA-512")
      .doNotEncryptExtensions(true);
    Map<String, String> query = queryParameters(generator.createSamlRequestUrl(SamlRequestGeneratorTest.eidRequestData()));
    AuthnRequest request = inflateRequest(query.get("SAMLRequest"));
    assertEquals("changed", request.getProviderName());
    assertEquals("urn:oasis:names:tc:SAML:2.0:consent:obtained", request.getConsent());
    // Changing the digest to SHA-512 changes the SigAlg URI, while the signature stays RSA with
    // MGF1 because the key is RSA.
    assertEquals("http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1", query.get("SigAlg"));
    // With extension encryption switched off, the child of the extension element is plain XML
    // instead of EncryptedData, and its requested attributes can still be read.
    assertInstanceOf(XSAny.class, ((XSAny)request.getExtensions().getUnknownXMLObjects().get(0)).getUnknownXMLObjects().get(0));
    assertTrue(extension(request, "server-rsa").getRequestedAttributes().getAttributes().size() > 0);

    // This hook replaces the encoded request outright, so the SAMLRequest parameter carries
    // exactly the returned string.
    generator.getSamlRequestCreationInterceptor().modifyDeflatedRequest(deflated -> "AAAA");
    assertEquals("AAAA", queryParameters(generator.createSamlRequestUrl(SamlRequestGeneratorTest.eidRequestData()))
      .get("SAMLRequest"));

    // After reset, the provider name falls back to the entity ID, the digest returns to SHA-256
    // and the extension is encrypted again.
    generator.getSamlRequestCreationInterceptor().reset();
    query = queryParameters(generator.createSamlRequestUrl(SamlRequestGeneratorTest.eidRequestData()));
    request = inflateRequest(query.get("SAMLRequest"));
    assertEquals(SamlTestSupport.ENTITY_ID, request.getProviderName());
    assertEquals("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1", query.get("SigAlg"));
    assertInstanceOf(EncryptedData.class, ((XSAny)request.getExtensions().getUnknownXMLObjects().get(0)).getUnknownXMLObjects().get(0));
  }
}
