/*
 * Part of the stand-in eID server (see README, stubs/).
 */
package de.drariren.panstar.standin;

import de.drariren.panstar.sdk.utils.xml.XMLSignatureHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.X509Data;
import org.opensaml.xmlsec.signature.support.Signer;

/**
 * Serves the server's SAML metadata: its signing and encryption certificates and its SAML endpoint for the
 * HTTP-Redirect binding, signed with the metadata key.
 */
class MetadataEndpoint implements HttpHandler
{

  private final EidServerStandIn standIn;

  MetadataEndpoint(EidServerStandIn standIn)
  {
    this.standIn = standIn;
  }

  @Override
  public void handle(HttpExchange exchange)
  {
    try (exchange)
    {
      byte[] metadata = metadata().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/samlmetadata+xml");
      exchange.sendResponseHeaders(200, metadata.length);
      exchange.getResponseBody().write(metadata);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  private String metadata() throws Exception
  {
    EntityDescriptor entityDescriptor = SamlEndpoint.build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
    entityDescriptor.setEntityID(EidServerStandIn.ENTITY_ID);
    IDPSSODescriptor descriptor = SamlEndpoint.build(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
    descriptor.addSupportedProtocol(SAMLConstants.SAML20P_NS);
    descriptor.getKeyDescriptors().add(keyDescriptor(UsageType.SIGNING, "server-rsa"));
    descriptor.getKeyDescriptors().add(keyDescriptor(UsageType.ENCRYPTION, standIn.getMetadataEncryptionKey()));
    SingleSignOnService service = SamlEndpoint.build(SingleSignOnService.DEFAULT_ELEMENT_NAME);
    service.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
    service.setLocation(standIn.getSamlUrl());
    descriptor.getSingleSignOnServices().add(service);
    entityDescriptor.getRoleDescriptors().add(descriptor);
    String signingKey = standIn.getMetadataSigningKey();
    if (signingKey != null)
    {
      XMLSignatureHandler.addSignature(entityDescriptor, standIn.serverKey(signingKey),
        standIn.serverCertificate(signingKey), XMLSignatureHandler.SigEntryType.CERTIFICATE);
      XMLObjectSupport.marshall(entityDescriptor);
      Signer.signObject(entityDescriptor.getSignature());
    }
    return SerializeSupport.nodeToString(XMLObjectSupport.marshall(entityDescriptor));
  }

  private KeyDescriptor keyDescriptor(UsageType use, String alias) throws Exception
  {
    KeyDescriptor keyDescriptor = SamlEndpoint.build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
    keyDescriptor.setUse(use);
    X509Certificate certificate = SamlEndpoint.build(X509Certificate.DEFAULT_ELEMENT_NAME);
    certificate.setValue(Base64.getMimeEncoder().encodeToString(standIn.serverCertificate(alias).getEncoded()));
    X509Data x509Data = SamlEndpoint.build(X509Data.DEFAULT_ELEMENT_NAME);
    x509Data.getX509Certificates().add(certificate);
    KeyInfo keyInfo = SamlEndpoint.build(KeyInfo.DEFAULT_ELEMENT_NAME);
    keyInfo.getX509Datas().add(x509Data);
    keyDescriptor.setKeyInfo(keyInfo);
    return keyDescriptor;
  }
}
