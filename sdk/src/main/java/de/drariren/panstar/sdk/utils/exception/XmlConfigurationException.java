package de.drariren.panstar.sdk.utils.exception;

/**
 * Unchecked, so that a supplier of XML tools can report that it could not create one.
 */
public class XmlConfigurationException extends RuntimeException
{

  private static final long serialVersionUID = 1L;

  public XmlConfigurationException(Throwable cause)
  {
    super(cause);
  }
}
