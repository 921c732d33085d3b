/*
 * Runs a service provider through three flows against one eID server. The eID flow sends its SAML
 * request as a GET URL and reads the response from the redirect's Location query. The eIDAS flow
 * posts its request as a form. The SOAP flow polls a session until a result arrives. Keys come
 * from two PKCS12 classpath resources. The SAML side takes the server endpoint and keys from
 * signed metadata, while the SOAP side is configured directly. Results go to standard output,
 * where ExampleTest reads them.
 */
package de.drariren.panstar.example;

import de.bund.bsi.eid240.AgeVerificationRequestType;
import de.bund.bsi.eid240.AttributeRequestType;
import de.bund.bsi.eid240.GetResultResponse;
import de.drariren.panstar.sdk.saml.configuration.SamlServiceProviderConfiguration;
import de.drariren.panstar.sdk.saml.configuration.metadata.SamlMetadataConfiguration;
import de.drariren.panstar.sdk.saml.request.SamlRequestGenerator;
import de.drariren.panstar.sdk.saml.response.ProcessedSamlEidasResult;
import de.drariren.panstar.sdk.saml.response.ProcessedSamlResult;
import de.drariren.panstar.sdk.saml.response.SamlResponseHandler;
import de.drariren.panstar.sdk.soap.configuration.SoapConfiguration;
import de.drariren.panstar.sdk.soap.configuration.SoapEidServerConfiguration;
import de.drariren.panstar.sdk.soap.configuration.SoapKeyMaterial;
import de.drariren.panstar.sdk.soap.exception.NoResultYetException;
import de.drariren.panstar.sdk.soap.handler.SoapHandler;
import de.drariren.panstar.sdk.soap.handler.TcTokenWrapper;
import de.drariren.panstar.sdk.utils.RequestData;
import de.drariren.panstar.sdk.utils.constant.LevelOfAssuranceType;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

/**
 * A service provider using the SDK against the stand-in eID server: an eID and an eIDAS authentication over SAML, with
 * the configuration taken from the server's metadata, and an eID session over SOAP.
 * <p>
 * Arguments: the stand-in's SAML base URL (default http://127.0.0.1:8081) and SOAP URL (default
 * https://127.0.0.1:8443/eID).
 */
public final class Example
{

  /**
   * The SAML configuration below reports this identifier through getSamlEntityId.
   */
  private static final String ENTITY_ID = "https://sp.example/entity";

  /**
   * A client from newHttpClient does not follow redirects, which lets the eID flow read the
   * Location header instead of landing on its target.
   */
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  /**
   * This password opens both key stores and the private keys in them.
   */
  private static final char[] PASSWORD = "changeit".toCharArray();

  private Example()
  {
  }

  public static void main(String[] args) throws Exception
  {
    String samlBase = args.length > 0 ? args[0] : "http://127.0.0.1:8081";
    String soapUrl = args.length > 1 ? args[1] : "https://127.0.0.1:8443/eID";
    KeyStore sp = load("/sp.p12");
    KeyStore server = load("/server.p12");
    // The same sp-rsa key pair serves the SAML configuration and, in soapConfiguration, request
    // signing and TLS client authentication.
    var spKeys = new KeyPair(sp.getCertificate("sp-rsa").getPublicKey(), (PrivateKey)sp.getKey("sp-rsa", PASSWORD));
    URL responseReceiverUrl = URI.create("https://sp.example/acs").toURL();
    // Only the entity ID and the response address are supplied. The example does not serve that
    // address and takes the response straight from the redirect instead.
    SamlServiceProviderConfiguration serviceProvider = new SamlServiceProviderConfiguration()
    {
      @Override
      public Optional<URL> getSamlResponseReceiverUrl()
      {
        return Optional.of(responseReceiverUrl);
      }

      @Override
      public String getSamlEntityId()
      {
        return ENTITY_ID;
      }
    };

    // Metadata is read from the base URL plus /metadata and must be signed with the certificate
    // under the metadata alias. The string that follows is the server's expected entity ID.
    // Closing the configuration at the end of the block ends its metadata handling.
    try (var saml = new SamlMetadataConfiguration(samlBase + "/metadata",
      List.of((X509Certificate)server.getCertificate("metadata")), "https://eid-server.standin/", () -> serviceProvider,
      () -> spKeys, spKeys::getPrivate))
    {
      // Loads the metadata before the generator and handler take the endpoint and certificates
      // from it.
      saml.initialize(false);
      var generator = new SamlRequestGenerator(saml);
      var handler = new SamlResponseHandler(saml);

      RequestData eid = new RequestData();
      // Names are required, and birth date and residence are only allowed. Every attribute not set
      // here stays PROHIBITED.
      eid.getUseOperations().setGivenNames(AttributeRequestType.REQUIRED);
      eid.getUseOperations().setFamilyNames(AttributeRequestType.REQUIRED);
      eid.getUseOperations().setDateOfBirth(AttributeRequestType.ALLOWED);
      eid.getUseOperations().setPlaceOfResidence(AttributeRequestType.ALLOWED);
      // Age verification needs both the REQUIRED flag and a request object carrying the age, here
      // 18. The outcome is read later through getFulfilsAgeVerification.
      eid.getUseOperations().setAgeVerification(AttributeRequestType.REQUIRED);
      var age = new AgeVerificationRequestType();
      age.setAge(18);
      eid.setAgeVerificationRequest(age);
      // Because the client does not follow the server's redirect, the reply's headers hold the
      // answer.
      HttpResponse<String> redirect = HTTP.send(HttpRequest.newBuilder(URI.create(generator.createSamlRequestUrl(eid,
        "example"))).build(), HttpResponse.BodyHandlers.ofString());
      // No Location header means the server did not redirect, so its body is put into the
      // exception to show why.
      String location = redirect.headers().firstValue("Location").orElseThrow(() -> new IllegalStateException(redirect.body()));
      // Everything after the first '?' is handed to parseSamlResponse. If there is no '?', indexOf
      // gives -1 and the whole location is passed.
      ProcessedSamlResult result = handler.parseSamlResponse(location.substring(location.indexOf('?') + 1));
      System.out.println("eID:   " + result.getPersonalData().getGivenNames() + " " + result.getPersonalData().getFamilyNames()
                         + ", born " + result.getPersonalData().getDateOfBirth().getDateValue() + ", living in "
                         + result.getPersonalData().getPlaceOfResidence().getStructuredPlace().getCity()
                         + ", at least 18: " + result.getFulfilsAgeVerification().isFulfilsRequest());

      // useEidas marks the request as eIDAS. Asking for the legal name brings legal-person data
      // alongside the natural person.
      RequestData eidas = new RequestData().useEidas();
      eidas.getUseOperations().setGivenNames(AttributeRequestType.REQUIRED);
      eidas.getUseOperations().setFamilyNames(AttributeRequestType.REQUIRED);
      eidas.getUseOperations().setSex(AttributeRequestType.ALLOWED);
      eidas.getUseOperations().setLegalName(AttributeRequestType.ALLOWED);
      // This is already an eIDAS level, so RequestData.matchLoa would find nothing to map.
      eidas.setLevelOfAssurance(LevelOfAssuranceType.EIDAS_SUBSTANTIAL);
      eidas.setSendingMemberState("DE");
      // The eIDAS request goes in the body as a URL-encoded form field, not in the URL.
      String form = "SAMLRequest=" + URLEncoder.encode(generator.createEidasSamlRequest(eidas), StandardCharsets.UTF_8);
      // The POST goes to the request receiver URL taken from metadata, and the reply body is
      // itself the SAML response.
      String response = HTTP.send(HttpRequest.newBuilder(URI.create(saml.getSamlEidServerConfiguration()
        .getSamlRequestReceiverUrl())).POST(HttpRequest.BodyPublishers.ofString(form)).build(),
        HttpResponse.BodyHandlers.ofString()).body();
      ProcessedSamlEidasResult eidasResult = handler.parseEidasSamlResponse(response);
      System.out.println("eIDAS: " + eidasResult.getEidasNaturalPersonData().getGivenNames() + " "
                         + eidasResult.getEidasNaturalPersonData().getFamilyNames() + ", sex "
                         + eidasResult.getEidasNaturalPersonData().getSex() + ", legal person "
                         + eidasResult.getLegalPersonData().getName() + ", " + eidasResult.getReceivedLevelOfAssurance()
                         + " from " + eidasResult.getSendingMemberState());
    }

    // SOAP has its own configuration and needs no metadata, so it runs after the SAML
    // configuration has been closed.
    SoapHandler soap = new SoapHandler(soapConfiguration(soapUrl, sp, server));
    RequestData request = new RequestData();
    request.getUseOperations().setGivenNames(AttributeRequestType.REQUIRED);
    request.getUseOperations().setFamilyNames(AttributeRequestType.REQUIRED);
    // The token carries the session identifier that getResult is later polled with.
    TcTokenWrapper token = soap.getTcToken(request, "https://sp.example/refresh");
    System.out.println("TC token:\n" + token.getTcTokenAsString());
    GetResultResponse result = null;
    // NoResultYetException means the session has no result yet, so the loop waits 500 ms and asks
    // again.
    while (result == null)
    {
      try
      {
        result = soap.getResult(token.getSessionIdentifier());
      }
      catch (NoResultYetException e)
      {
        System.out.println("SOAP:  no result yet");
        Thread.sleep(500);
      }
    }
    System.out.println("SOAP:  " + result.getPersonalData().getGivenNames() + " " + result.getPersonalData().getFamilyNames());
  }

  /**
   * If the resource is missing, the stream is null and KeyStore.load creates an empty store. The
   * failure then only shows when a key or certificate is looked up.
   */
  private static KeyStore load(String resource) throws Exception
  {
    try (InputStream in = Example.class.getResourceAsStream(resource))
    {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(in, PASSWORD);
      return keyStore;
    }
  }

  /**
   * Signs with and authenticates by the key sp-rsa, trusts the server's TLS certificate and its signing key.
   */
  private static SoapConfiguration soapConfiguration(String soapUrl, KeyStore sp, KeyStore server) throws Exception
  {
    // One key and one certificate serve both for request signatures and for TLS client
    // authentication.
    var key = (PrivateKey)sp.getKey("sp-rsa", PASSWORD);
    var certificate = (X509Certificate)sp.getCertificate("sp-rsa");
    // The server store supplies two certificates: server-rsa checks response signatures, and tls
    // is the certificate trusted on the TLS connection.
    var serverCertificate = (X509Certificate)server.getCertificate("server-rsa");
    var tlsCertificate = (X509Certificate)server.getCertificate("tls");
    SoapKeyMaterial keyMaterial = new SoapKeyMaterial()
    {
      @Override
      public PrivateKey getRequestSignatureKey()
      {
        return key;
      }

      @Override
      public X509Certificate getRequestSignatureCertificate()
      {
        return certificate;
      }

      @Override
      public X509Certificate getResponseSignatureValidationCertificate()
      {
        return serverCertificate;
      }

      @Override
      public PrivateKey getTlsClientKey()
      {
        return key;
      }

      @Override
      public X509Certificate getTlsClientCertificate()
      {
        return certificate;
      }

      // The annotation silences the removal warning that overriding this method raises, while the
      // example still supplies the TLS certificate through it.
      @Override
      @SuppressWarnings("removal")
      public X509Certificate getTlsServerCertificate()
      {
        return tlsCertificate;
      }
    };
    return new SoapConfiguration()
    {
      @Override
      public SoapKeyMaterial getSoapKeyMaterial()
      {
        return keyMaterial;
      }

      @Override
      public SoapEidServerConfiguration getSoapEidServerConfiguration()
      {
        // A lambda is enough because the interface's only abstract method here returns the SOAP
        // URL.
        return () -> soapUrl;
      }
    };
  }
}
