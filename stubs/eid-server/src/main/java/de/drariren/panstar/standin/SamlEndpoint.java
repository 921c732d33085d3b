/*
 * Part of the stand-in eID server (see README, stubs/).
 */
package de.drariren.panstar.standin;

import de.bund.bsi.eid240.AuthnRequestExtension;
import de.bund.bsi.eid240.IdentityFlavourType;
import de.bund.bsi.eid240.ObjectFactory;
import de.drariren.panstar.sdk.utils.constant.SamlError;
import de.drariren.panstar.sdk.utils.saml.SAMLUtils;
import de.drariren.panstar.sdk.utils.saml.SamlDecrypterUtils;
import de.drariren.panstar.sdk.utils.saml.SamlEncrypterUtils;
import de.drariren.panstar.sdk.utils.xml.XMLSignatureHandler;

import jakarta.xml.bind.JAXBContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusMessage;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.xmlsec.encryption.EncryptedData;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

/**
 * Answers eID requests (HTTP-Redirect, GET) with a redirect to the requester's assertion consumer URL, and eIDAS
 * requests (Base64 in the form parameter SAMLRequest, POST) with the Base64 response as the body.
 */
class SamlEndpoint implements HttpHandler
{

  private static final JAXBContext EID_CONTEXT = createContext();

  private final EidServerStandIn standIn;

  SamlEndpoint(EidServerStandIn standIn)
  {
    this.standIn = standIn;
  }

  @Override
  public void handle(HttpExchange exchange)
  {
    try (exchange)
    {
      try
      {
        if ("POST".equals(exchange.getRequestMethod()))
        {
          answerEidas(exchange);
        }
        else
        {
          answerEid(exchange);
        }
      }
      catch (Exception e)
      {
        byte[] message = ("Request refused: " + e).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(400, message.length);
        exchange.getResponseBody().write(message);
      }
    }
    catch (Exception e)
    {
      // the client went away
    }
  }

  private void answerEid(HttpExchange exchange) throws Exception
  {
    Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
    String samlRequest = query.get("SAMLRequest");
    String relayState = query.get("RelayState");
    X509Certificate spCertificate = null;
    for (X509Certificate certificate : standIn.spCertificates())
    {
      if (SAMLUtils.checkQuerySignature(samlRequest, relayState, query.get("SigAlg"), query.get("Signature"), certificate, true))
      {
        spCertificate = certificate;
      }
    }
    if (spCertificate == null)
    {
      throw new IllegalArgumentException("the query signature does not verify");
    }
    AuthnRequest request = unmarshall(SAMLUtils.inflate(samlRequest));
    String deflated = SAMLUtils.deflate(SerializeSupport.nodeToString(XMLObjectSupport.marshall(answer(request, spCertificate)))
      .getBytes(StandardCharsets.UTF_8));
    String location = SAMLUtils.signQueryParameter(request.getAssertionConsumerServiceURL(), false, deflated, relayState,
      standIn.serverKey("server-rsa"), "SHA-256");
    exchange.getResponseHeaders().add("Location", location);
    exchange.sendResponseHeaders(302, -1);
  }

  private void answerEidas(HttpExchange exchange) throws Exception
  {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    AuthnRequest request = unmarshall(Base64.getMimeDecoder().decode(parameters(body).get("SAMLRequest")));
    X509Certificate spCertificate = null;
    for (X509Certificate certificate : standIn.spCertificates())
    {
      try
      {
        XMLSignatureHandler.checkSignature(request.getSignature(), new X509Certificate[] {certificate});
        spCertificate = certificate;
      }
      catch (Exception e)
      {
        // signed by another service provider
      }
    }
    if (spCertificate == null)
    {
      throw new IllegalArgumentException("the request signature does not verify");
    }
    Response response = answer(request, spCertificate);
    sign(response);
    byte[] encoded = Base64.getEncoder()
      .encode(SerializeSupport.nodeToString(response.getDOM()).getBytes(StandardCharsets.UTF_8));
    exchange.sendResponseHeaders(200, encoded.length);
    exchange.getResponseBody().write(encoded);
  }

  /**
   * The response to a request: the configured error, or one signed assertion with the requested attributes of the
   * test person, encrypted for the service provider's certificate.
   */
  private Response answer(AuthnRequest request, X509Certificate spCertificate) throws Exception
  {
    Instant now = Instant.now();
    String destination = request.getAssertionConsumerServiceURL();
    Response response = build(Response.DEFAULT_ELEMENT_NAME);
    response.setID("_" + UUID.randomUUID());
    response.setInResponseTo(request.getID());
    response.setIssueInstant(now);
    response.setDestination(destination);
    response.setIssuer(issuer());
    response.setStatus(build(Status.DEFAULT_ELEMENT_NAME));
    StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
    response.getStatus().setStatusCode(statusCode);
    SamlError error = standIn.getSamlError();
    if (error != null)
    {
      statusCode.setValue(error.getTopLevelStatusCode());
      StatusCode minor = build(StatusCode.DEFAULT_ELEMENT_NAME);
      minor.setValue(error.getSecondLevelStatusCode());
      statusCode.setStatusCode(minor);
      StatusMessage message = build(StatusMessage.DEFAULT_ELEMENT_NAME);
      message.setValue(error.getMessage());
      response.getStatus().setStatusMessage(message);
      return response;
    }
    statusCode.setValue(StatusCode.SUCCESS);

    Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
    assertion.setID("_" + UUID.randomUUID());
    assertion.setIssueInstant(now);
    assertion.setIssuer(issuer());
    Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
    NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
    nameId.setFormat(NameID.TRANSIENT);
    nameId.setValue("_" + UUID.randomUUID());
    subject.setNameID(nameId);
    SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
    confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
    SubjectConfirmationData confirmationData = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
    confirmationData.setInResponseTo(request.getID());
    confirmationData.setRecipient(destination);
    confirmationData.setNotOnOrAfter(now.plus(standIn.getAssertionValidity()));
    confirmation.setSubjectConfirmationData(confirmationData);
    subject.getSubjectConfirmations().add(confirmation);
    assertion.setSubject(subject);
    Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
    conditions.setNotBefore(now);
    conditions.setNotOnOrAfter(now.plus(standIn.getAssertionValidity()));
    AudienceRestriction audienceRestriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
    Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
    audience.setURI(request.getIssuer().getValue());
    audienceRestriction.getAudiences().add(audience);
    conditions.getAudienceRestrictions().add(audienceRestriction);
    assertion.setConditions(conditions);
    AuthnStatement authnStatement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
    authnStatement.setAuthnInstant(now);
    AuthnContext authnContext = build(AuthnContext.DEFAULT_ELEMENT_NAME);
    AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
    classRef.setURI("urn:oasis:names:tc:SAML:2.0:ac:classes:SmartcardPKI");
    authnContext.setAuthnContextClassRef(classRef);
    authnStatement.setAuthnContext(authnContext);
    assertion.getAuthnStatements().add(authnStatement);
    AttributeStatement attributeStatement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
    attributeStatement.getAttributes()
      .addAll(TestPerson.attributes(extension(request).getRequestedAttributes().getAttributes(),
        request.getIssuer().getValue()));
    assertion.getAttributeStatements().add(attributeStatement);
    sign(assertion);
    response.getEncryptedAssertions().add(SamlEncrypterUtils.setupEncrypter(spCertificate).encrypt(assertion));
    return response;
  }

  /**
   * Reads the request's AuthnRequestExtension, decrypting it with the server's RSA or EC key.
   */
  private AuthnRequestExtension extension(AuthnRequest request) throws Exception
  {
    XSAny wrapper = (XSAny)request.getExtensions().getUnknownXMLObjects().get(0);
    XMLObject content = wrapper.getUnknownXMLObjects().get(0);
    Element element = content.getDOM();
    if (content instanceof EncryptedData encryptedData)
    {
      String alias = encryptedData.getKeyInfo().getEncryptedKeys().get(0).getEncryptionMethod().getAlgorithm().contains("rsa-oaep")
        ? "server-rsa" : "server-ec";
      var decrypter = SamlDecrypterUtils.setupDecrypter(standIn.serverCertificate(alias), standIn.serverKey(alias));
      decrypter.setRootInNewDocument(true);
      element = decrypter.decryptData(encryptedData).getDOM();
    }
    return (AuthnRequestExtension)EID_CONTEXT.createUnmarshaller().unmarshal(element);
  }

  private void sign(SignableSAMLObject object) throws Exception
  {
    XMLSignatureHandler.addSignature(object, standIn.serverKey("server-rsa"), standIn.serverCertificate("server-rsa"),
      XMLSignatureHandler.SigEntryType.CERTIFICATE);
    XMLObjectSupport.marshall(object);
    Signer.signObject(object.getSignature());
  }

  private static Issuer issuer()
  {
    Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
    issuer.setValue(EidServerStandIn.ENTITY_ID);
    return issuer;
  }

  @SuppressWarnings("unchecked")
  static <T extends XMLObject> T build(QName name)
  {
    return (T)XMLObjectSupport.buildXMLObject(name);
  }

  @SuppressWarnings("unchecked")
  private static <T extends XMLObject> T unmarshall(byte[] xml) throws Exception
  {
    return (T)XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
      new ByteArrayInputStream(xml));
  }

  private static Map<String, String> parameters(String encoded)
  {
    Map<String, String> parameters = new HashMap<>();
    for (String parameter : encoded.split("&"))
    {
      String[] keyValue = parameter.split("=", 2);
      parameters.put(keyValue[0], keyValue.length == 1 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
    }
    return parameters;
  }

  private static JAXBContext createContext()
  {
    try
    {
      return JAXBContext.newInstance(ObjectFactory.class, IdentityFlavourType.class);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }
}
