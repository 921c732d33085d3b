/*
 * Builds an unsigned SAML AuthnRequest for one configuration, turns it into a DOM element and then
 * into a deflated string; callers use the three methods in that order. The request carries issuer,
 * issue time, destination and an optional assertion consumer URL from the configuration. It also
 * carries one extension element that wraps the BSI request extension, either encrypted with the
 * configured key material or, when the interceptor asks for it, as plain XML. A single static
 * marshaller is shared by all instances.
 */
package de.drariren.panstar.sdk.saml.request;

import de.bund.bsi.eid240.AuthnRequestExtension;
import de.drariren.panstar.sdk.saml.configuration.SamlConfiguration;
import de.drariren.panstar.sdk.saml.configuration.XmlConfiguration;
import de.drariren.panstar.sdk.saml.exception.SamlRequestException;
import de.drariren.panstar.sdk.utils.RequestData;
import de.drariren.panstar.sdk.utils.exception.InvalidInputException;
import de.drariren.panstar.sdk.utils.saml.SAMLUtils;
import de.drariren.panstar.sdk.utils.xml.XmlUtils;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.impl.XSAnyBuilder;
import org.opensaml.core.xml.schema.impl.XSAnyUnmarshaller;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.impl.AuthnRequestBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnRequestMarshaller;
import org.opensaml.saml.saml2.core.impl.ExtensionsBuilder;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.xmlsec.encryption.EncryptedData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates the AuthnRequest element
 */
@SuppressWarnings("java:S1874")
@Slf4j
class AuthnRequestGenerator
{

  /**
   * Static, so one marshaller instance serves every generator and every call.
   */
  private static final AuthnRequestMarshaller ARM = new AuthnRequestMarshaller();

  private final SamlConfiguration samlConfiguration;

  private final SamlRequestCreationInterceptor interceptor;

  private final XmlConfiguration xmlConfiguration;

  private final AuthnRequestExtensionGenerator authnRequestExtensionGenerator;

  AuthnRequestGenerator(SamlConfiguration samlConfiguration, SamlRequestCreationInterceptor interceptor, XmlConfiguration xmlConfiguration)
    throws SamlRequestException
  {
    this.samlConfiguration = samlConfiguration;
    this.interceptor = interceptor;
    this.xmlConfiguration = xmlConfiguration;
    // The extension helper is built per generator from the same XML configuration used later for
    // transforming the request.
    this.authnRequestExtensionGenerator = new AuthnRequestExtensionGenerator(xmlConfiguration);
  }

  /**
   * Generate the AuthnRequest element.
   *
   * @param requestData     See parameter description in {@link AbstractSamlRequestGenerator#createSamlRequestUrl(RequestData, String)}
   * @param authnRequestId The id of the AuthnRequestand the AuthnResponse.
   *                       It may not start with a number, otherwise an {@link InvalidInputException} is thrown. If the id is null/blank, a valid id will be generated.
   *
   * @return AuthnRequest XMLObject
   **/
  AuthnRequest generateAuthnRequest(RequestData requestData, @Nullable String authnRequestId) throws InvalidInputException, SamlRequestException
  {
    if (requestData == null)
    {
      throw new InvalidInputException("Request data may not be null.");
    }

    requestData.matchLoa();

    var request = new AuthnRequestBuilder().buildObject();
    if (StringUtils.isBlank(authnRequestId))
    {
      // The generated ID gets a leading underscore because a UUID string can begin with a digit,
      // which the branch below rejects for caller IDs; e.g. UUID 3f2a… becomes _3f2a….
      request.setID("_" + UUID.randomUUID());
    }
    else if (Character.isDigit(authnRequestId.charAt(0)))
    {
      // Only the first character is checked, so "a1" passes and "1a" is rejected; blank IDs never
      // reach here, so charAt(0) cannot fail.
      throw new InvalidInputException("AuthnRequest IDs may not start with a number. Please change your AuthnRequest ID");
    }
    else
    {
      request.setID(authnRequestId);
    }
    request.setIssuer(new IssuerBuilder().buildObject());
    request.getIssuer()
      .setValue(samlConfiguration.getSamlServiceProviderConfiguration().getSamlEntityId());
    request.setIssueInstant(Instant.now());
    // The provider name reuses the SAML entity ID, so it matches the issuer value.
    request.setProviderName(samlConfiguration.getSamlServiceProviderConfiguration().getSamlEntityId());
    request.setDestination(samlConfiguration.getSamlEidServerConfiguration().getSamlRequestReceiverUrl());

    // Without a configured response receiver URL, the AssertionConsumerServiceURL attribute is
    // left unset.
    if (samlConfiguration.getSamlServiceProviderConfiguration().getSamlResponseReceiverUrl().isPresent())
    {
      request.setAssertionConsumerServiceURL(samlConfiguration.getSamlServiceProviderConfiguration().getSamlResponseReceiverUrl().get().toString());
    }

    var extensions = new ExtensionsBuilder().buildObject();
    // The extension is built by a static method from the request data alone; the instance helper
    // is only needed below to serialize or encrypt it.
    AuthnRequestExtension authnRequestExtension = AuthnRequestExtensionGenerator.createAuthnRequestExtension(requestData);

    // The wrapper keeps the BSI namespace and prefix and puts "Encrypted" before the local name;
    // both branches below use this same wrapper.
    XSAny encryptedAuthnRequestExtension = new XSAnyBuilder().buildObject(AuthnRequestExtensionGenerator.BSI_EXTENSION_QNAME.getNamespaceURI(),
      "Encrypted" + AuthnRequestExtensionGenerator.BSI_EXTENSION_QNAME.getLocalPart(),
      AuthnRequestExtensionGenerator.BSI_EXTENSION_QNAME.getPrefix());

    // Here the extension is serialized to a DOM document and read back as a generic XML object, so
    // it sits unencrypted inside the wrapper.
    if (interceptor.isDoNotEncryptExtensions())
    {
      Document doc = authnRequestExtensionGenerator.createDocumentFromAuthnRequestExtension(authnRequestExtension);
      try
      {
        encryptedAuthnRequestExtension.getUnknownXMLObjects().add(new XSAnyUnmarshaller().unmarshall(doc.getDocumentElement()));
      }
      catch (UnmarshallingException exception)
      {
        throw new SamlRequestException("Could not unmarshall xml object.", exception);
      }
    }
    else
    {
      // Otherwise the extension is encrypted with the configuration's key material and the
      // resulting EncryptedData becomes the wrapper's child.
      EncryptedData encryptedData = authnRequestExtensionGenerator.encryptAuthnRequestExtension(authnRequestExtension,
        samlConfiguration.getSamlKeyMaterial());
      encryptedAuthnRequestExtension.getUnknownXMLObjects().add(encryptedData);
    }

    // The Extensions element ends up with exactly one child, the wrapper.
    extensions.getUnknownXMLObjects().add(encryptedAuthnRequestExtension);
    request.setExtensions(extensions);

    return request;
  }

  /**
   * Marshall the request creating a DOM {@link Element}
   *
   * @param request the request which has been build
   *
   * @return The marshalled request
   * @throws SamlRequestException if an error occurs during marshalling
   */
  Element marshallAuthnRequest(AuthnRequest request) throws SamlRequestException
  {
    try
    {
      // Any failure, checked or unchecked, is rethrown as SamlRequestException.
      return ARM.marshall(request);
    }
    catch (Exception e)
    {
      throw new SamlRequestException("Unable to marshall saml request", e);
    }
  }

  /**
   * Transform to saml request to a string and deflate it
   * @param requestElement an element containing a saml request e.g. eIDEAS authnrequest or AuthnRequest
   *
   * @return Deflated String request
   * @throws SamlRequestException if an error occurs during transformation or deflation
   */
  String deflateAuthnRequest(Element requestElement) throws SamlRequestException
  {
    try
    {
      // A transformer is fetched from the supplier on each call rather than stored.
      String requestString = XmlUtils.transformElement(requestElement, xmlConfiguration.getTransformerSupplier().get());
      // The whole serialized request, including the extension content, is logged at debug level.
      log.debug("Request: {}", requestString);
      // The string is encoded as UTF-8 before deflation, so the byte form does not depend on the
      // platform charset.
      return SAMLUtils.deflate(requestString.getBytes(StandardCharsets.UTF_8));
    }
    catch (Exception e)
    {
      throw new SamlRequestException("Unable to transform saml request", e);
    }
  }
}
