/*
 * Loads two PKCS#12 key stores and builds SAML configurations from their entries. It also reads
 * SAML requests back as the receiving server would. Both stores are read once at class
 * initialisation, and configuration() picks keys and certificates from them by alias.
 * queryParameters, inflateRequest and extension then take a request URL apart into its query
 * parameters, its AuthnRequest and that request's plain or decrypted extension.
 */
package de.drariren.panstar.sdk.saml;

import de.bund.bsi.eid240.AuthnRequestExtension;
import de.bund.bsi.eid240.ObjectFactory;
import de.drariren.panstar.sdk.saml.configuration.LoadbalancingSamlConfiguration;
import de.drariren.panstar.sdk.saml.configuration.SamlEidServerConfiguration;
import de.drariren.panstar.sdk.saml.configuration.SamlKeyMaterial;
import de.drariren.panstar.sdk.saml.configuration.SamlServiceProviderConfiguration;
import de.drariren.panstar.sdk.utils.saml.SAMLUtils;
import de.drariren.panstar.sdk.utils.saml.SamlDecrypterUtils;

import jakarta.xml.bind.JAXBContext;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.xmlsec.encryption.EncryptedData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Key material from stubs/keys and the reading of requests as the eID server reads them.
 */
public final class SamlTestSupport
{

  public static final String ENTITY_ID = "https://sp.example/entity";

  /**
   * If a file is missing or unreadable, loading this class fails.
   */
  public static final KeyStore SP = load("sp.p12");

  public static final KeyStore SERVER = load("server.p12");

  private SamlTestSupport()
  {
  }

  private static KeyStore load(String file)
  {
    // The path is resolved against the working directory, so the stubs directory must sit beside
    // the directory the tests run from.
    try (var in = new FileInputStream("../stubs/keys/" + file))
    {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(in, "changeit".toCharArray());
      return keyStore;
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * KeyStore.getKey returns null for an unknown alias, so this yields null rather than throwing.
   * Each key uses the store's own password.
   */
  public static PrivateKey key(KeyStore store, String alias) throws Exception
  {
    return (PrivateKey)store.getKey(alias, "changeit".toCharArray());
  }

  public static X509Certificate cert(KeyStore store, String alias) throws Exception
  {
    return (X509Certificate)store.getCertificate(alias);
  }

  /**
   * A configuration whose SP signs and decrypts with its key spAlias and whose server encrypts with serverAlias.
   */
  public static Configuration configuration(String receiverUrl, String spAlias, String serverAlias) throws Exception
  {
    // The response-signature certificate is always the server-rsa entry. serverAlias only chooses
    // the certificate that requests are encrypted for.
    return new Configuration(receiverUrl,
                             new KeyPair(cert(SP, spAlias).getPublicKey(), key(SP, spAlias)),
                             cert(SERVER, serverAlias),
                             cert(SERVER, "server-rsa"),
                             new URL("https://sp.example/acs"),
                             ENTITY_ID);
  }

  public record Configuration(String receiverUrl, KeyPair spKeys, X509Certificate encryptionCertificate,
    X509Certificate responseCertificate, URL responseReceiverUrl, String entityId) implements LoadbalancingSamlConfiguration
  {

    @Override
    public SamlKeyMaterial getSamlKeyMaterial()
    {
      // The one SP key pair both signs requests and decrypts responses, and each call creates a
      // new object.
      return new SamlKeyMaterial()
      {

        @Override
        public PrivateKey getSamlRequestSigningPrivateKey()
        {
          return spKeys.getPrivate();
        }

        @Override
        public KeyPair getSamlResponseDecryptionKeyPair()
        {
          return spKeys;
        }

        @Override
        public X509Certificate getSamlResponseSignatureValidatingCertificate()
        {
          return responseCertificate;
        }

        @Override
        public X509Certificate getSamlRequestEncryptionCertificate()
        {
          return encryptionCertificate;
        }
      };
    }

    @Override
    public SamlEidServerConfiguration getSamlEidServerConfiguration()
    {
      return () -> receiverUrl;
    }

    @Override
    public SamlServiceProviderConfiguration getSamlServiceProviderConfiguration()
    {
      return new SamlServiceProviderConfiguration()
      {

        @Override
        public Optional<URL> getSamlResponseReceiverUrl()
        {
          return Optional.of(responseReceiverUrl);
        }

        @Override
        public String getSamlEntityId()
        {
          return entityId;
        }
      };
    }

    @Override
    public String getConfigurationIdentifier()
    {
      // The receiver URL doubles as the identifier, so two configurations with the same receiver
      // URL share it.
      return receiverUrl;
    }
  }

  public static Map<String, String> queryParameters(String url)
  {
    Map<String, String> parameters = new HashMap<>();
    for (String parameter : url.substring(url.indexOf('?') + 1).split("&"))
    {
      // The limit of 2 keeps any '=' inside a value, and a parameter with no '=' throws
      // ArrayIndexOutOfBoundsException. Only values are decoded, and a repeated name keeps its
      // last value.
      String[] keyValue = parameter.split("=", 2);
      parameters.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
    }
    return parameters;
  }

  public static <T extends XMLObject> T unmarshall(byte[] xml) throws Exception
  {
    // This relies on the OpenSAML registry, so OpenSAML must be initialised first.
    Document document = XMLObjectProviderRegistrySupport.getParserPool().parse(new ByteArrayInputStream(xml));
    // The cast is unchecked, so a wrong target type fails with ClassCastException where the caller
    // assigns the result.
    @SuppressWarnings("unchecked")
    T object = (T)XMLObjectProviderRegistrySupport.getUnmarshallerFactory()
      .getUnmarshaller(document.getDocumentElement())
      .unmarshall(document.getDocumentElement());
    return object;
  }

  public static AuthnRequest inflateRequest(String samlRequest) throws Exception
  {
    return unmarshall(SAMLUtils.inflate(samlRequest));
  }

  /**
   * Reads the request's extension, decrypting it with the server's key when it is encrypted.
   */
  public static AuthnRequestExtension extension(AuthnRequest request, String serverAlias) throws Exception
  {
    // The first extension must be an XSAny wrapper whose first child is the content. Empty lists
    // throw IndexOutOfBoundsException.
    XSAny wrapper = (XSAny)request.getExtensions().getUnknownXMLObjects().get(0);
    XMLObject content = wrapper.getUnknownXMLObjects().get(0);
    Element element = content.getDOM();
    if (content instanceof EncryptedData encryptedData)
    {
      var decrypter = SamlDecrypterUtils.setupDecrypter(cert(SERVER, serverAlias), key(SERVER, serverAlias));
      // The decrypted element becomes the root of its own document, so JAXB reads it as a
      // standalone element.
      decrypter.setRootInNewDocument(true);
      element = decrypter.decryptData(encryptedData).getDOM();
    }
    return (AuthnRequestExtension)JAXBContext.newInstance(ObjectFactory.class).createUnmarshaller().unmarshal(element);
  }
}
