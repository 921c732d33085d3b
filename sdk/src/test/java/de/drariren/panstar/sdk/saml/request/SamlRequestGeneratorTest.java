/*
 * Tests the plain SAML request generator for the eID redirect flow and the eIDAS flow.
 * checkEidRequest builds a redirect URL from fixed request data and checks the query signature
 * over the request and relay state. It then inflates the request and compares its header fields
 * and requested attributes. The RSA and EC tests run it with different key aliases and expected
 * signature algorithms. Further tests cover input checks, the error message for missing key
 * material, and the signed Base64 eIDAS request, including that changing its XML breaks the
 * signature.
 */
package de.drariren.panstar.sdk.saml.request;

import static de.drariren.panstar.sdk.saml.SamlTestSupport.ENTITY_ID;
import static de.drariren.panstar.sdk.saml.SamlTestSupport.SP;
import static de.drariren.panstar.sdk.saml.SamlTestSupport.cert;
import static de.drariren.panstar.sdk.saml.SamlTestSupport.configuration;
import static de.drariren.panstar.sdk.saml.SamlTestSupport.extension;
import static de.drariren.panstar.sdk.saml.SamlTestSupport.inflateRequest;
import static de.drariren.panstar.sdk.saml.SamlTestSupport.queryParameters;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bund.bsi.eid240.AgeVerificationRequestType;
import de.bund.bsi.eid240.AttributeRequestType;
import de.bund.bsi.eid240.AuthnRequestExtension;
import de.bund.bsi.eid240.EidasExtensionType;
import de.drariren.panstar.sdk.saml.SamlTestSupport;
import de.drariren.panstar.sdk.utils.RequestData;
import de.drariren.panstar.sdk.utils.constant.LevelOfAssuranceType;
import de.drariren.panstar.sdk.utils.exception.InvalidInputException;
import de.drariren.panstar.sdk.utils.saml.SAMLUtils;
import de.drariren.panstar.sdk.utils.xml.XMLSignatureHandler;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;

import oasis.names.tc.saml._2_0.assertion.Attribute;

import org.junit.jupiter.api.Test;
import org.opensaml.saml.saml2.core.AuthnRequest;

class SamlRequestGeneratorTest
{

  private static final String RECEIVER = "http://localhost:8081/saml";

  /**
   * Requests given names as required, family names as allowed, and an age verification against 18,
   * without the eIDAS flag; the eIDAS entry point rejects this data.
   */
  static RequestData eidRequestData()
  {
    RequestData requestData = new RequestData();
    requestData.getUseOperations().setGivenNames(AttributeRequestType.REQUIRED);
    requestData.getUseOperations().setFamilyNames(AttributeRequestType.ALLOWED);
    requestData.getUseOperations().setAgeVerification(AttributeRequestType.REQUIRED);
    var ageVerification = new AgeVerificationRequestType();
    ageVerification.setAge(18);
    requestData.setAgeVerificationRequest(ageVerification);
    return requestData;
  }

  /**
   * Keys the requested attributes by name; Collectors.toMap throws IllegalStateException if two
   * attributes share a name.
   */
  static Map<String, Attribute> attributes(AuthnRequestExtension extension)
  {
    return extension.getRequestedAttributes()
      .getAttributes()
      .stream()
      .collect(Collectors.toMap(Attribute::getName, a -> a));
  }

  private void checkEidRequest(String spAlias, String serverAlias, String sigAlg) throws Exception
  {
    var generator = new SamlRequestGenerator(configuration(RECEIVER, spAlias, serverAlias));
    String url = generator.createSamlRequestUrl(eidRequestData(), "state", "requestId");

    // SAMLRequest must be the first query parameter, directly after the receiver URL.
    assertTrue(url.startsWith(RECEIVER + "?SAMLRequest="));
    Map<String, String> query = queryParameters(url);
    assertEquals("state", query.get("RelayState"));
    assertEquals(sigAlg, query.get("SigAlg"));
    assertTrue(SAMLUtils.checkQuerySignature(query.get("SAMLRequest"), "state", query.get("SigAlg"),
      query.get("Signature"), cert(SP, spAlias), true));
    // The same signature fails when the relay state is "other", which shows the relay state is
    // covered by the query signature.
    assertTrue(!SAMLUtils.checkQuerySignature(query.get("SAMLRequest"), "other", query.get("SigAlg"),
      query.get("Signature"), cert(SP, spAlias), true));

    AuthnRequest request = inflateRequest(query.get("SAMLRequest"));
    assertEquals("requestId", request.getID());
    assertEquals(ENTITY_ID, request.getIssuer().getValue());
    assertEquals(RECEIVER, request.getDestination());
    assertEquals("https://sp.example/acs", request.getAssertionConsumerServiceURL());

    Map<String, Attribute> attributes = attributes(extension(request, serverAlias));
    // A required attribute carries "true" and an allowed one "false" as the value of its single
    // extra XML attribute; next() throws if there is none.
    assertEquals("true", attributes.get("GivenNames").getOtherAttributes().values().iterator().next());
    assertEquals("false", attributes.get("FamilyNames").getOtherAttributes().values().iterator().next());
    assertEquals(18, ((AgeVerificationRequestType)attributes.get("AgeVerification").getAttributeValues().get(0)).getAge());
    // Only the attributes set in eidRequestData appear, so date of birth, which is never set, is
    // absent.
    assertTrue(!attributes.containsKey("DateOfBirth"));
  }

  @Test
  void eidRequestUrlForAnRsaEncryptionCertificate() throws Exception
  {
    // The RSA alias pair yields RSA with SHA-256 and MGF1, while the EC pair below yields ECDSA
    // with SHA-256.
    checkEidRequest("sp-rsa", "server-rsa", "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1");
  }

  @Test
  void eidRequestUrlForAnEcEncryptionCertificate() throws Exception
  {
    checkEidRequest("sp-ec", "server-ec", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");
  }

  @Test
  void eidRequestInputIsChecked() throws Exception
  {
    var generator = new SamlRequestGenerator(configuration(RECEIVER, "sp-rsa", "server-rsa"));
    assertThrows(InvalidInputException.class, () -> generator.createSamlRequestUrl(null));
    // eIDAS request data is refused on the redirect path.
    assertThrows(InvalidInputException.class, () -> generator.createSamlRequestUrl(new RequestData().useEidas()));
    assertThrows(InvalidInputException.class, () -> generator.createSamlRequestUrl(eidRequestData(), " "));
    // Each "ä" takes two bytes in UTF-8, so 41 of them make 82 bytes and fail, while the 80
    // one-byte characters below pass. The relay state limit is therefore not counted in
    // characters.
    assertThrows(InvalidInputException.class, () -> generator.createSamlRequestUrl(eidRequestData(), "ä".repeat(41)));
    generator.createSamlRequestUrl(eidRequestData(), "a".repeat(80));
    // A caller-supplied request ID that starts with a digit is rejected.
    assertThrows(InvalidInputException.class, () -> generator.createSamlRequestUrl(eidRequestData(), null, "1abc"));
    String generated = queryParameters(generator.createSamlRequestUrl(eidRequestData())).get("SAMLRequest");
    // Without a caller-supplied ID, the generator makes one that starts with an underscore.
    assertTrue(inflateRequest(generated).getID().startsWith("_"));
  }

  @Test
  void missingKeyMaterialIsNamed() throws Exception
  {
    var complete = configuration(RECEIVER, "sp-rsa", "server-rsa");
    // The two null arguments leave out key material, and the message below names both missing
    // certificates.
    var incomplete = new SamlTestSupport.Configuration(RECEIVER, complete.spKeys(), null, null,
      complete.responseReceiverUrl(), ENTITY_ID);
    var e = assertThrows(InvalidInputException.class, () -> new SamlRequestGenerator(incomplete));
    // All missing items are reported together in one message after a fixed prefix, each as a
    // sentence followed by a space, instead of stopping at the first.
    assertEquals("Error while checking key material. Certificate for signing the SAML request is missing. "
                 + "Certificate for validating the SAML response signature is missing. ", e.getMessage());
    var noReceiver = new SamlTestSupport.Configuration(" ", complete.spKeys(), null, null, complete.responseReceiverUrl(), ENTITY_ID);
    assertThrows(InvalidInputException.class, () -> new SamlRequestGenerator(noReceiver));
  }

  @Test
  void eidasRequestIsSignedAndCarriesTheEidasExtension() throws Exception
  {
    var generator = new SamlRequestGenerator(configuration(RECEIVER, "sp-rsa", "server-rsa"));
    RequestData requestData = new RequestData().useEidas();
    requestData.getUseOperations().setSex(AttributeRequestType.REQUIRED);
    requestData.getUseOperations().setLegalName(AttributeRequestType.ALLOWED);
    requestData.setLevelOfAssurance(LevelOfAssuranceType.BUND_SUBSTANTIELL);
    requestData.setSendingMemberState("DE");

    // The result is the signed XML in Base64; the MIME decoder used below also accepts line
    // breaks.
    String encoded = generator.createEidasSamlRequest(requestData);
    assertThrows(InvalidInputException.class, () -> generator.createEidasSamlRequest(eidRequestData()));

    AuthnRequest request = SamlTestSupport.unmarshall(Base64.getMimeDecoder().decode(encoded));
    XMLSignatureHandler.checkSignature(request.getSignature(), new X509Certificate[] {cert(SP, "sp-rsa")});
    // The signature carries no KeyInfo, so the verifier must already hold the service provider
    // certificate.
    assertNull(request.getSignature().getKeyInfo());
    assertEquals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", request.getProtocolBinding());
    Map<String, Attribute> attributes = attributes(extension(request, "server-rsa"));
    // eIDAS requests carry a UseEidas attribute whose value is Boolean TRUE, next to the requested
    // Sex and LegalName attributes.
    assertEquals(Boolean.TRUE, attributes.get("UseEidas").getAttributeValues().get(0));
    assertTrue(attributes.containsKey("Sex") && attributes.containsKey("LegalName"));
    var eidasExtension = (EidasExtensionType)attributes.get("EidasExtension").getAttributeValues().get(0);
    // The national level BUND_SUBSTANTIELL is written as the eIDAS substantial URI.
    assertEquals("http://eidas.europa.eu/LoA/substantial", eidasExtension.getLevelOfAssurance());
    assertEquals("DE", eidasExtension.getSendingMemberState());

    // Swapping the entity ID in the raw XML keeps it well-formed but changes signed content, so
    // the signature check must throw.
    String tampered = new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8).replace(ENTITY_ID,
      "https://other.example");
    AuthnRequest tamperedRequest = SamlTestSupport.unmarshall(tampered.getBytes(StandardCharsets.UTF_8));
    assertThrows(Exception.class, () -> XMLSignatureHandler.checkSignature(tamperedRequest.getSignature(),
      new X509Certificate[] {cert(SP, "sp-rsa")}));
  }
}
