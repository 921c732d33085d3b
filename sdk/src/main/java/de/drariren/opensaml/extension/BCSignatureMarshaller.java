/*
 * Builds a ds:Signature DOM element from an OpenSAML signature object, using an Apache XML
 * Security XMLSignature created with the constructor's provider. The three marshall entry points
 * all build the element through createSignatureElement. They differ only in where they put it: a
 * fresh parser-pool document, the end of a parent element, or the document root. The XMLSignature
 * and the element are stored back on the signature object, and no signature value is computed
 * here.
 */
package de.drariren.opensaml.extension;

import java.security.Provider;

import net.shibboleth.utilities.java.support.xml.ElementSupport;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.impl.SignatureImpl;
import org.opensaml.xmlsec.signature.support.ContentReference;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshaller of ds:Signature whose XML signature computes its value through the given provider.
 */
public class BCSignatureMarshaller implements Marshaller
{

  private final Provider provider;

  public BCSignatureMarshaller(Provider provider)
  {
    this.provider = provider;
  }

  @Override
  public Element marshall(XMLObject xmlObject) throws MarshallingException
  {
    try
    {
      // A new document has no root element, so the document variant appends the signature as its
      // root.
      return marshall(xmlObject, XMLObjectProviderRegistrySupport.getParserPool().newDocument());
    }
    catch (XMLParserException e)
    {
      throw new MarshallingException("Unable to create a document for the signature", e);
    }
  }

  @Override
  public Element marshall(XMLObject xmlObject, Element parentElement) throws MarshallingException
  {
    // Only SignatureImpl is accepted, and any other XMLObject fails with ClassCastException. The
    // element is created in the parent's own document so that it can be appended there.
    Element signatureElement = createSignatureElement((SignatureImpl)xmlObject, parentElement.getOwnerDocument());
    ElementSupport.appendChildElement(parentElement, signatureElement);
    return signatureElement;
  }

  @Override
  public Element marshall(XMLObject xmlObject, Document document) throws MarshallingException
  {
    Element signatureElement = createSignatureElement((SignatureImpl)xmlObject, document);
    Element documentRoot = document.getDocumentElement();
    if (documentRoot == null)
    {
      document.appendChild(signatureElement);
    }
    else
    {
      // An existing root is replaced, so whatever the document held before is dropped.
      document.replaceChild(signatureElement, documentRoot);
    }
    return signatureElement;
  }

  private Element createSignatureElement(SignatureImpl signature, Document document) throws MarshallingException
  {
    try
    {
      int hmacOutputLength = signature.getHMACOutputLength() == null ? 0 : signature.getHMACOutputLength();
      var xmlSignature = new XMLSignature(document, "", signature.getSignatureAlgorithm(), hmacOutputLength,
        signature.getCanonicalizationAlgorithm(), provider, null);
      for (ContentReference contentReference : signature.getContentReferences())
      {
        contentReference.createReference(xmlSignature);
      }
      Element signatureElement = xmlSignature.getElement();
      if (signature.getKeyInfo() != null)
      {
        // Appending KeyInfo to the finished element puts it after SignedInfo and SignatureValue,
        // where the XML Signature schema expects it.
        XMLObjectProviderRegistrySupport.getMarshallerFactory()
          .getMarshaller(KeyInfo.DEFAULT_ELEMENT_NAME)
          .marshall(signature.getKeyInfo(), signatureElement);
      }
      signature.setXMLSignature(xmlSignature);
      signature.setDOM(signatureElement);
      // Cached DOM of the ancestors is released so that marshalling a parent again picks up this
      // new signature element.
      signature.releaseParentDOM(true);
      return signatureElement;
    }
    catch (XMLSecurityException e)
    {
      throw new MarshallingException("Unable to construct signature element " + signature.getElementQName(), e);
    }
  }
}
