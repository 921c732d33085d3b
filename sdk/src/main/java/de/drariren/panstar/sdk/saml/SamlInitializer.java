/*
 * Sets up OpenSAML once per JVM. The private constructor turns off strict unmarshalling through a
 * system property, runs the library's initialization, and then registers a Signature marshaller
 * and unmarshaller built with the provider from Common.BOUNCY_PROVIDER. initialize() uses
 * double-checked locking, so after one successful run later calls return at once.
 */
package de.drariren.panstar.sdk.saml;

import de.drariren.opensaml.extension.BCSignatureMarshaller;
import de.drariren.opensaml.extension.BCSignatureUnmarshaller;
import de.drariren.panstar.sdk.utils.constant.Common;

import java.util.Properties;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.xmlsec.signature.Signature;

/**
 * Initializes the needed Open SAML dependencies explicitly.
 */
public final class SamlInitializer
{
  /**
   * Volatile, so a thread that sees a non-null value in the unlocked check also sees a fully built
   * object.
   */
  private static volatile SamlInitializer instance;

  private static final Object LOCK = new Object();

  private SamlInitializer() throws InitializationException
  {
    Properties properties = System.getProperties();
    properties.setProperty("opensaml.config.xml.unmarshall.strictMode", "false");
    System.setProperties(properties);

    InitializationService.initialize();

    // add BouncyCastleProvider to marshaller/unmarshaller for Signatures
    XMLObjectProviderRegistrySupport.getMarshallerFactory()
      .registerMarshaller(Signature.DEFAULT_ELEMENT_NAME, new BCSignatureMarshaller(Common.BOUNCY_PROVIDER));
    // Must come after initialize(), which registers its own defaults under the same element name.
    XMLObjectProviderRegistrySupport.getUnmarshallerFactory()
      .registerUnmarshaller(Signature.DEFAULT_ELEMENT_NAME,
                            new BCSignatureUnmarshaller(Common.BOUNCY_PROVIDER));
  }

  /**
   * Initializes the needed Open SAML dependencies explicitly.
   */
  public static void initialize() throws InitializationException
  {
    if (instance == null)
    {
      synchronized (LOCK)
      {
        if (instance == null)
        {
          // If the constructor throws, instance stays null and the next call tries again.
          instance = new SamlInitializer();
        }
      }
    }
  }
}
