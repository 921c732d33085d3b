/*
 * Exercises the SAML response path end to end: each test builds a request with
 * SamlRequestGenerator or its load-balancing variant, sends it to the standIn eID server inherited
 * from StandInTest, and feeds the answer into a SamlResponseHandler. Redirect-binding requests go
 * through send, which expects a 302 back to the service provider's ACS URL and passes on only its
 * query. eIDAS requests go through post, which returns the response body. Tests that change how
 * the server answers rely on answerNormally resetting it after each test.
 */
package de.drariren.panstar.example;

import static de.drariren.panstar.sdk.saml.SamlTestSupport.configuration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bund.bsi.eid240.AgeVerificationRequestType;
import de.bund.bsi.eid240.AttributeRequestType;
import de.bund.bsi.eid240.AttributeResponseType;
import de.bund.bsi.eid240.EIDTypeRequestType;
import de.bund.bsi.eid240.EIDTypeUsedType;
import de.bund.bsi.eid240.IdentityFlavourType;
import de.bund.bsi.eid240.PlaceVerificationRequestType;
import de.drariren.panstar.sdk.saml.SamlTestSupport;
import de.drariren.panstar.sdk.saml.configuration.LoadbalancingSamlConfiguration;
import de.drariren.panstar.sdk.saml.configuration.SamlConfiguration;
import de.drariren.panstar.sdk.saml.configuration.SamlConfigurationException;
import de.drariren.panstar.sdk.saml.exception.SamlAuthenticationException;
import de.drariren.panstar.sdk.saml.exception.UnsuccessfulSamlAuthenticationProcessException;
import de.drariren.panstar.sdk.saml.request.LoadbalancingSamlRequestGenerator;
import de.drariren.panstar.sdk.saml.request.SamlRequestGenerator;
import de.drariren.panstar.sdk.saml.response.DocumentValidityResult;
import de.drariren.panstar.sdk.saml.response.Gender;
import de.drariren.panstar.sdk.saml.response.LoadbalancingSamlResponseHandler;
import de.drariren.panstar.sdk.saml.response.ProcessedSamlEidasResult;
import de.drariren.panstar.sdk.saml.response.ProcessedSamlResult;
import de.drariren.panstar.sdk.saml.response.SamlResponseHandler;
import de.drariren.panstar.sdk.utils.RequestData;
import de.drariren.panstar.sdk.utils.constant.LevelOfAssuranceType;
import de.drariren.panstar.sdk.utils.constant.SamlError;
import de.drariren.panstar.sdk.utils.exception.InvalidInputException;
import de.drariren.panstar.sdk.utils.loadbalancing.ServerChooser;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import javax.cache.Cache;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SamlResponseTest extends StandInTest
{

  /**
   * One client is shared by all requests of the class; by default it does not follow redirects,
   * which is why send gets to see the 302 itself.
   */
  static final HttpClient HTTP = HttpClient.newHttpClient();

  /**
   * Restores the error answer and the five-minute assertion validity that
   * unsuccessfulStatusCarriesTheSamlError and responsesThatFailACheckAreRefused change, so later
   * tests get normal, unexpired responses whatever order they run in.
   */
  @AfterEach
  void answerNormally()
  {
    standIn.answerWithError(null);
    standIn.setAssertionValidity(Duration.ofMinutes(5));
  }

  /**
   * Sends the request URL to the stand-in and returns the query of the redirect it answers with.
   */
  static String send(String requestUrl) throws Exception
  {
    HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(requestUrl)).build(),
      HttpResponse.BodyHandlers.ofString());
    // The body is passed as the failure message, so an error page from the server shows up in the
    // test report.
    assertEquals(302, response.statusCode(), response.body());
    String location = response.headers().firstValue("Location").orElseThrow();
    assertTrue(location.startsWith("https://sp.example/acs?"));
    return location.substring(location.indexOf('?') + 1);
  }

  /**
   * Posts an eIDAS request form-encoded as the SAMLRequest parameter to the SAML URL and returns
   * the 200 body, which the tests hand straight to parseEidasSamlResponse.
   */
  static String post(String eidasRequest) throws Exception
  {
    HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(standIn.getSamlUrl()))
      .POST(HttpRequest.BodyPublishers.ofString("SAMLRequest=" + URLEncoder.encode(eidasRequest, StandardCharsets.UTF_8)))
      .build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode(), response.body());
    return response.body();
  }

  /**
   * Given names, family names, restricted ID and the age check are REQUIRED, the rest ALLOWED; the
   * age 18 and community ID "0276" set here are what come back as the reference values in the
   * first test.
   */
  static RequestData requestData()
  {
    RequestData requestData = new RequestData();
    var operations = requestData.getUseOperations();
    operations.setGivenNames(AttributeRequestType.REQUIRED);
    operations.setFamilyNames(AttributeRequestType.REQUIRED);
    operations.setArtisticName(AttributeRequestType.ALLOWED);
    operations.setDateOfBirth(AttributeRequestType.ALLOWED);
    operations.setDateOfExpiry(AttributeRequestType.ALLOWED);
    operations.setPlaceOfBirth(AttributeRequestType.ALLOWED);
    operations.setPlaceOfResidence(AttributeRequestType.ALLOWED);
    operations.setRestrictedID(AttributeRequestType.REQUIRED);
    operations.setAgeVerification(AttributeRequestType.REQUIRED);
    operations.setPlaceVerification(AttributeRequestType.ALLOWED);
    var age = new AgeVerificationRequestType();
    age.setAge(18);
    requestData.setAgeVerificationRequest(age);
    var place = new PlaceVerificationRequestType();
    place.setCommunityID("0276");
    requestData.setPlaceVerificationRequest(place);
    requestData.setLevelOfAssurance(LevelOfAssuranceType.BUND_HOCH);
    requestData.setEidTypeRequest(new EIDTypeRequestType());
    return requestData;
  }

  @Test
  void eidResponseWithRsaKeysGivesThePersonalData() throws Exception
  {
    // The aliases select RSA keys on both sides; the next test repeats the flow with the EC
    // aliases.
    var configuration = configuration(standIn.getSamlUrl(), "sp-rsa", "server-rsa");
    // The request ID "_request1" given here must come back unchanged as InResponseTo.
    String query = send(new SamlRequestGenerator(configuration).createSamlRequestUrl(requestData(), "state", "_request1"));
    ProcessedSamlResult result = new SamlResponseHandler(configuration).parseSamlResponse(query);

    assertEquals("_request1", result.getInResponseTo());
    assertEquals("ERIKA", result.getPersonalData().getGivenNames());
    assertEquals("MUSTERMANN", result.getPersonalData().getFamilyNames());
    assertEquals("1964-08-12", result.getPersonalData().getDateOfBirth().getDateValue().toXMLFormat());
    assertEquals("19640812", result.getPersonalData().getDateOfBirth().getDateString());
    assertEquals("2031-10-31", result.getPersonalData().getDateOfExpiry().toXMLFormat());
    assertEquals("BERLIN", result.getPersonalData().getPlaceOfBirth().getFreetextPlace());
    assertEquals("KÖLN", result.getPersonalData().getPlaceOfResidence().getStructuredPlace().getCity());
    // The restricted ID is checked only by its length of 32 bytes.
    assertEquals(32, result.getPersonalData().getRestrictedID().getID().length);
    assertNull(result.getPersonalData().getAcademicTitle());
    assertTrue(result.getFulfilsAgeVerification().isFulfilsRequest());
    assertEquals("18", result.getAgeVerificationReferenceValue());
    assertTrue(result.getFulfilsPlaceVerification().isFulfilsRequest());
    assertEquals("0276", result.getPlaceVerificationReferenceValue());
    assertEquals(AttributeResponseType.ALLOWED, result.getOperationsAllowedByUser().getGivenNames());
    // Artistic name was requested as ALLOWED yet comes back NOTONCHIP, and academic title was
    // never requested yet comes back PROHIBITED, so these statuses are read from the response
    // rather than from the request.
    assertEquals(AttributeResponseType.NOTONCHIP, result.getOperationsAllowedByUser().getArtisticName());
    assertEquals(AttributeResponseType.PROHIBITED, result.getOperationsAllowedByUser().getAcademicTitle());
    assertEquals(LevelOfAssuranceType.BUND_HOCH.getUri(), result.getLevelOfAssuranceResult());
    assertEquals(EIDTypeUsedType.USED, result.getEIDTypeResponse().getCardCertified());
    assertEquals(DocumentValidityResult.DocumentValidityStatus.VALID, result.getDocumentValidityResult().getStatus());
  }

  @Test
  void eidResponseWithEcKeysThroughTheFourArgumentForm() throws Exception
  {
    var configuration = configuration(standIn.getSamlUrl(), "sp-ec", "server-ec");
    // queryParameters needs a leading '?', so one is put back in front of the query that send
    // stripped it from; the resulting map supplies the encoded parts to the four-argument
    // parseSamlResponse separately.
    var query = SamlTestSupport.queryParameters("?" + send(new SamlRequestGenerator(configuration).createSamlRequestUrl(requestData())));
    // The second argument is null here and the signature still has to verify.
    ProcessedSamlResult result = new SamlResponseHandler(configuration).parseSamlResponse(query.get("SAMLResponse"),
      null,
      query.get("Signature"),
      query.get("SigAlg"));
    assertEquals("ERIKA", result.getPersonalData().getGivenNames());
  }

  @Test
  void responsesThatFailACheckAreRefused() throws Exception
  {
    var configuration = configuration(standIn.getSamlUrl(), "sp-rsa", "server-rsa");
    var generator = new SamlRequestGenerator(configuration);
    var handler = new SamlResponseHandler(configuration);

    // Replacing "state" only touches the lowercase value: RelayState=state becomes
    // RelayState=other while the parameter name keeps its capital S, so the message is intact but
    // the signed query no longer matches.
    String query = send(generator.createSamlRequestUrl(requestData(), "state"));
    var e = assertThrows(SamlAuthenticationException.class, () -> handler.parseSamlResponse(query.replace("state", "other")));
    assertEquals("Signature is invalid!", e.getMessage());
    // Without a Signature parameter at all the input is rejected outright instead of being
    // reported as a bad signature.
    assertThrows(InvalidInputException.class, () -> handler.parseSamlResponse(query.replaceAll("&Signature=[^&]*", "")));

    // Same keys and entity ID but another receiver URL, so the destination in the response no
    // longer matches what this handler expects.
    var otherAcs = new SamlTestSupport.Configuration(standIn.getSamlUrl(), configuration.spKeys(),
      configuration.encryptionCertificate(), configuration.responseCertificate(), new URL("https://sp.example/other"), SamlTestSupport.ENTITY_ID);
    e = assertThrows(SamlAuthenticationException.class, () -> new SamlResponseHandler(otherAcs).parseSamlResponse(query));
    assertTrue(e.getMessage().startsWith("expected destination does not match"));

    // Only the entity ID differs here, and the handler compares it with the assertion's audience
    // restriction.
    var otherAudience = new SamlTestSupport.Configuration(standIn.getSamlUrl(), configuration.spKeys(),
      configuration.encryptionCertificate(), configuration.responseCertificate(), configuration.responseReceiverUrl(),
      "https://other.example");
    e = assertThrows(SamlAuthenticationException.class, () -> new SamlResponseHandler(otherAudience).parseSamlResponse(query));
    assertTrue(e.getMessage().startsWith("audience restriction was expected"));

    // A negative validity makes the server issue assertions that are already expired;
    // answerNormally sets it back afterwards.
    standIn.setAssertionValidity(Duration.ofMinutes(-1));
    // A fresh request is needed because the earlier query was answered under the old validity.
    String expired = send(generator.createSamlRequestUrl(requestData()));
    e = assertThrows(SamlAuthenticationException.class, () -> handler.parseSamlResponse(expired));
    assertTrue(e.getMessage().startsWith("Assertion outdated!"));
  }

  @Test
  void unsuccessfulStatusCarriesTheSamlError() throws Exception
  {
    var configuration = configuration(standIn.getSamlUrl(), "sp-rsa", "server-rsa");
    standIn.answerWithError(SamlError.EID_INACTIVE);
    // The request ID "_failing" has to reach the exception together with the destination, response
    // ID and issue instant taken from the failed response.
    String query = send(new SamlRequestGenerator(configuration).createSamlRequestUrl(requestData(), null, "_failing"));
    var e = assertThrows(UnsuccessfulSamlAuthenticationProcessException.class,
      () -> new SamlResponseHandler(configuration).parseSamlResponse(query));
    assertEquals(SamlError.EID_INACTIVE, e.getSamlError());
    assertEquals("_failing", e.getInResponseTo());
    assertEquals("https://sp.example/acs", e.getDestination());
    assertNotNull(e.getSamlResponseID());
    assertNotNull(e.getIssueInstant());
  }

  /**
   * Starts from useEidas() and mixes natural-person attributes (given names, sex) with
   * legal-person ones (name, address); BUND_SUBSTANTIELL asked for here comes back as
   * EIDAS_SUBSTANTIAL, and the member state and identity flavour are echoed in the result.
   */
  static RequestData eidasRequestData()
  {
    RequestData requestData = new RequestData().useEidas();
    requestData.getUseOperations().setGivenNames(AttributeRequestType.REQUIRED);
    requestData.getUseOperations().setSex(AttributeRequestType.REQUIRED);
    requestData.getUseOperations().setLegalName(AttributeRequestType.ALLOWED);
    requestData.getUseOperations().setLegalAddress(AttributeRequestType.ALLOWED);
    requestData.setLevelOfAssurance(LevelOfAssuranceType.BUND_SUBSTANTIELL);
    requestData.setSendingMemberState("DE");
    requestData.setIdentityFlavour(IdentityFlavourType.NATURAL_PERSON);
    return requestData;
  }

  @Test
  void eidasResponseGivesNaturalAndLegalPersonData() throws Exception
  {
    var configuration = configuration(standIn.getSamlUrl(), "sp-rsa", "server-rsa");
    String response = post(new SamlRequestGenerator(configuration).createEidasSamlRequest(eidasRequestData()));
    ProcessedSamlEidasResult result = new SamlResponseHandler(configuration).parseEidasSamlResponse(response);

    assertEquals("ERIKA", result.getEidasNaturalPersonData().getGivenNames());
    assertEquals(Gender.FEMALE, result.getEidasNaturalPersonData().getSex());
    assertEquals(AttributeResponseType.ALLOWED, result.getEidasNaturalPersonOperationsAllowedByUser().getSex());
    assertEquals("Mustermann Software GmbH", result.getLegalPersonData().getName());
    assertEquals("51147", result.getLegalPersonData().getAddress().getStructuredPlace().getZipCode());
    assertEquals(AttributeResponseType.PROHIBITED, result.getEidasLegalPersonOperationsAllowedByUser().getTaxReference());
    assertEquals(LevelOfAssuranceType.EIDAS_SUBSTANTIAL, result.getReceivedLevelOfAssurance());
    assertEquals("DE", result.getSendingMemberState());
    assertEquals("NaturalPerson", result.getIdentityFlavour());
    // Leaving the identity flavour out of the request must leave it null in the result, not filled
    // with a default.
    RequestData noIdentityFlavour = eidasRequestData();
    noIdentityFlavour.setIdentityFlavour(null);
    assertNull(new SamlResponseHandler(configuration).parseEidasSamlResponse(post(new SamlRequestGenerator(configuration)
      .createEidasSamlRequest(noIdentityFlavour))).getIdentityFlavour());

    // The posted body is Base64, possibly with line breaks, hence the MIME decoder; the decoded
    // XML gets its destination changed to .../acsx and is re-encoded, and the handler has to
    // refuse the altered response.
    String tampered = Base64.getEncoder().encodeToString(new String(Base64.getMimeDecoder().decode(response),
      StandardCharsets.UTF_8).replace("https://sp.example/acs", "https://sp.example/acsx").getBytes(StandardCharsets.UTF_8));
    assertThrows(SamlAuthenticationException.class, () -> new SamlResponseHandler(configuration).parseEidasSamlResponse(tampered));
  }

  @Test
  void loadbalancedResponsesFindTheirConfiguration() throws Exception
  {
    var first = configuration(standIn.getSamlUrl(), "sp-rsa", "server-rsa");
    var second = configuration(standIn.getSamlUrl(), "sp-ec", "server-ec");
    // Store-by-reference keeps the configuration objects themselves instead of copies; generator
    // and handler share this one cache, which is how the handler finds the configuration a request
    // was made with.
    Cache<String, SamlConfiguration> cache = Caching.getCachingProvider()
      .getCacheManager()
      .createCache("responseMapping", new MutableConfiguration<String, SamlConfiguration>().setStoreByValue(false));
    // Two configurations with different key types sit behind one chooser, so consecutive requests
    // can go out under different keys and the handler must still pick the matching one.
    var generator = new LoadbalancingSamlRequestGenerator(new ServerChooser<LoadbalancingSamlConfiguration>(List.of(first,
      second)), cache, null);
    var handler = new LoadbalancingSamlResponseHandler(cache);

    // The handler has no configuration of its own and depends only on the entries the generator
    // wrote to the cache.
    assertEquals("ERIKA", handler.parseSamlResponse(send(generator.createSamlRequestUrl(requestData())))
      .getPersonalData().getGivenNames());
    String secondQuery = send(generator.createSamlRequestUrl(requestData()));
    assertEquals("ERIKA", handler.parseSamlResponse(secondQuery).getPersonalData().getGivenNames());
    assertEquals("DE", handler.parseEidasSamlResponse(post(generator.createEidasSamlRequest(eidasRequestData())))
      .getSendingMemberState());

    // With the cache cleared the handler cannot find the configuration for secondQuery, rejects it
    // as invalid input, and adds no entry while doing so.
    cache.clear();
    assertThrows(InvalidInputException.class, () -> handler.parseSamlResponse(secondQuery));
    assertFalse(cache.iterator().hasNext());
    String eidas = post(generator.createEidasSamlRequest(eidasRequestData()));
    // The eIDAS path reports the same lookup miss as a configuration error instead.
    cache.clear();
    assertThrows(SamlConfigurationException.class, () -> handler.parseEidasSamlResponse(eidas));
  }
}
