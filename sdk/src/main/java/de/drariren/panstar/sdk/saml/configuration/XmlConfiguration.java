/*
 * Holds replaceable factories for the XML Transformer and DocumentBuilder, which default to
 * XmlUtils. Callers replace a supplier through a setter to change how these objects are built.
 * Each get() on a default supplier calls XmlUtils again.
 */
package de.drariren.panstar.sdk.saml.configuration;

import de.drariren.panstar.sdk.utils.exception.XmlConfigurationException;
import de.drariren.panstar.sdk.utils.xml.XmlUtils;

import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

/**
 * Collects all data needed for configuring the XML process
 */
@SuppressWarnings("squid:S1941")
public class XmlConfiguration
{

  private Supplier<Transformer> transformerSupplier = () ->
  {
    try
    {
      return XmlUtils.getTransformer();
    }
    catch (TransformerConfigurationException e)
    {
      // Supplier.get() cannot throw checked exceptions, so the failure is wrapped and shows up
      // when get() is called.
      throw new XmlConfigurationException(e);
    }
  };

  private Supplier<DocumentBuilder> documentBuilderSupplier = XmlUtils::getDocumentBuilder;

  public Supplier<Transformer> getTransformerSupplier()
  {
    return transformerSupplier;
  }

  public void setTransformerSupplier(Supplier<Transformer> transformerSupplier)
  {
    this.transformerSupplier = transformerSupplier;
  }

  public Supplier<DocumentBuilder> getDocumentBuilderSupplier()
  {
    return documentBuilderSupplier;
  }

  public void setDocumentBuilderSupplier(Supplier<DocumentBuilder> documentBuilderSupplier)
  {
    this.documentBuilderSupplier = documentBuilderSupplier;
  }
}
