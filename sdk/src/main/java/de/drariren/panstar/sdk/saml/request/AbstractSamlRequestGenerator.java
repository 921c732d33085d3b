/*
 * Turns a built AuthnRequest into its wire form: a signed, Base64-encoded XML document for eIDAS,
 * or a signed query string on the eID server's receiver URL. Subclasses build the request and call
 * one of the two protected methods, passing an AuthnRequestGenerator that marshals and deflates
 * it. The eID path passes its value through an interceptor hook after each step, so callers can
 * alter the request object, the DOM element, the deflated string and the digest algorithm before
 * signing. The eIDAS path applies no hooks.
 */
package de.drariren.panstar.sdk.saml.request;

import de.drariren.panstar.sdk.saml.configuration.SamlConfiguration;
import de.drariren.panstar.sdk.saml.configuration.XmlConfiguration;
import de.drariren.panstar.sdk.saml.exception.SamlRequestException;
import de.drariren.panstar.sdk.utils.RequestData;
import de.drariren.panstar.sdk.utils.exception.InvalidInputException;
import de.drariren.panstar.sdk.utils.loadbalancing.ServerNotFoundException;
import de.drariren.panstar.sdk.utils.saml.SAMLUtils;
import de.drariren.panstar.sdk.utils.xml.XMLSignatureHandler;
import de.drariren.panstar.sdk.utils.xml.XmlUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nullable;

import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

public abstract class AbstractSamlRequestGenerator
{

  /**
   * One interceptor per generator, handed out by getSamlRequestCreationInterceptor. Its hooks are
   * applied only in marshallAndSignEidRequest.
   */
  protected final SamlRequestCreationInterceptor interceptor = new SamlRequestCreationInterceptor();

  protected final XmlConfiguration xmlConfiguration;

  protected AbstractSamlRequestGenerator(XmlConfiguration xmlConfiguration)
  {
    this.xmlConfiguration = xmlConfiguration;
  }

  protected String marshallAndSignEidasRequest(AuthnRequest request,
    SamlConfiguration samlConfiguration,
    AuthnRequestGenerator authnRequestGenerator)
    throws SamlRequestException
  {
    try
    {
      // The signature is attached before marshalling, but Signer.signObjects can only compute it
      // once the object has a DOM, so marshalling must sit between these two steps. The key material
      // holds no certificate of the signing key, so the signature carries none: the eID server
      // verifies it with the service provider's registered certificate, as for the eID request.
      XMLSignatureHandler.addSignature(request,
        samlConfiguration.getSamlKeyMaterial().getSamlRequestSigningPrivateKey(),
        samlConfiguration.getSamlKeyMaterial().getSamlRequestEncryptionCertificate(),
        XMLSignatureHandler.SigEntryType.NONE);
      List<Signature> sigs = new ArrayList<>();
      sigs.add(request.getSignature());

      Element requestElement = authnRequestGenerator.marshallAuthnRequest(request);
      Signer.signObjects(sigs);

      // The XML is serialised, taken as UTF-8 bytes and Base64-encoded with the MIME encoder,
      // which breaks the output into lines of at most 76 characters.
      return Base64.getMimeEncoder()
        .encodeToString(XmlUtils.transformElement(requestElement,
          xmlConfiguration.getTransformerSupplier().get()).getBytes(StandardCharsets.UTF_8));
    }
    catch (Exception e)
    {
      // Any failure from signing, marshalling or transforming ends here, with the original
      // exception kept as the cause.
      throw new SamlRequestException("Unable to marshall saml request", e);
    }
  }

  protected String marshallAndSignEidRequest(String relayState,
    AuthnRequest request,
    SamlConfiguration samlConfiguration,
    AuthnRequestGenerator authnRequestGenerator)
    throws SamlRequestException
  {
    // Each hook returns the value used from here on, so a hook that returns its input leaves that
    // step's result as built.
    request = interceptor.getAuthnRequestModifier().apply(request);

    Element requestElement = authnRequestGenerator.marshallAuthnRequest(request);
    requestElement = interceptor.getMarshalledAuthnRequestModifier().apply(requestElement);

    String deflatedRequest = authnRequestGenerator.deflateAuthnRequest(requestElement);
    deflatedRequest = interceptor.getDeflatedRequestModifier().apply(deflatedRequest);

    try
    {
      // The deflated request and relay state are passed with the request signing key to be signed
      // as query parameters of the receiver URL. The digest name goes through the interceptor, so
      // "SHA-256" is used unless a hook returns another name.
      return SAMLUtils.signQueryParameter(
        samlConfiguration.getSamlEidServerConfiguration().getSamlRequestReceiverUrl(),
        true,
        deflatedRequest,
        relayState,
        samlConfiguration.getSamlKeyMaterial().getSamlRequestSigningPrivateKey(),
        interceptor.getNewSignatureDigestAlgo().apply("SHA-256")
      );
    }
    catch (Exception e)
    {
      // Only exceptions from the signing step are wrapped here, because the marshalling, deflating
      // and hook steps run outside the try block.
      throw new SamlRequestException("Could not generate saml request url.", e);
    }
  }

  public SamlRequestCreationInterceptor getSamlRequestCreationInterceptor()
  {
    return interceptor;
  }

  public abstract String createSamlRequestUrl(RequestData requestData)
    throws InvalidInputException, SamlRequestException, ServerNotFoundException;

  public abstract String createSamlRequestUrl(RequestData requestData, @Nullable String relayState)
    throws InvalidInputException, SamlRequestException, ServerNotFoundException;

  public abstract String createEidasSamlRequest(RequestData requestData)
    throws InvalidInputException, SamlRequestException, ServerNotFoundException;
}
