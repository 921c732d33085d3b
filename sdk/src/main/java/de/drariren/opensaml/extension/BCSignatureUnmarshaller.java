/*
 * Rebuilds an OpenSAML signature object from a ds:Signature element. It parses the element with an
 * Apache XML Security XMLSignature tied to the given provider, so later checks of the stored
 * XMLSignature go through that provider.
 */
package de.drariren.opensaml.extension;

import java.security.Provider;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.impl.SignatureBuilder;
import org.opensaml.xmlsec.signature.impl.SignatureImpl;
import org.w3c.dom.Element;

/**
 * Unmarshaller of ds:Signature whose XML signature checks its value through the given provider.
 */
public class BCSignatureUnmarshaller implements Unmarshaller
{

  private final Provider provider;

  public BCSignatureUnmarshaller(Provider provider)
  {
    this.provider = provider;
  }

  @Override
  public XMLObject unmarshall(Element signatureElement) throws UnmarshallingException
  {
    // The new object keeps the element's namespace, local name and prefix.
    SignatureImpl signature = new SignatureBuilder().buildObject(signatureElement.getNamespaceURI(),
      signatureElement.getLocalName(),
      signatureElement.getPrefix());
    try
    {
      // A parse failure surfaces as XMLSecurityException and is rethrown as
      // UnmarshallingException.
      var xmlSignature = new XMLSignature(signatureElement, "", provider);
      signature.setCanonicalizationAlgorithm(xmlSignature.getSignedInfo().getCanonicalizationMethodURI());
      signature.setSignatureAlgorithm(xmlSignature.getSignedInfo().getSignatureMethodURI());
      if (xmlSignature.getKeyInfo() != null)
      {
        Element keyInfoElement = xmlSignature.getKeyInfo().getElement();
        // The KeyInfo child becomes an OpenSAML KeyInfo through the unmarshaller the registry
        // holds for it. Without a KeyInfo child, the signature keeps none.
        signature.setKeyInfo((KeyInfo)XMLObjectProviderRegistrySupport.getUnmarshallerFactory()
          .getUnmarshaller(keyInfoElement)
          .unmarshall(keyInfoElement));
      }
      // Both the parsed XMLSignature and the original element are kept, so the object stays bound
      // to the DOM it was read from.
      signature.setXMLSignature(xmlSignature);
      signature.setDOM(signatureElement);
      return signature;
    }
    catch (XMLSecurityException e)
    {
      throw new UnmarshallingException("Unable to unmarshall signature with the Apache XMLSignature library", e);
    }
  }
}
