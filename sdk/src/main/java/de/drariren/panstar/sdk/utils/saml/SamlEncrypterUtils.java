package de.drariren.panstar.sdk.utils.saml;

import de.drariren.panstar.sdk.utils.exception.SAMLInternalErrorException;

import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.opensaml.core.config.ConfigurationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.schema.impl.XSAnyUnmarshaller;
import org.opensaml.saml.saml2.encryption.Encrypter;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.EncryptionConfiguration;
import org.opensaml.xmlsec.agreement.KeyAgreementException;
import org.opensaml.xmlsec.agreement.KeyAgreementParameter;
import org.opensaml.xmlsec.agreement.KeyAgreementParameters;
import org.opensaml.xmlsec.agreement.KeyAgreementProcessor;
import org.opensaml.xmlsec.agreement.KeyAgreementSupport;
import org.opensaml.xmlsec.algorithm.AlgorithmSupport;
import org.opensaml.xmlsec.encryption.EncryptedData;
import org.opensaml.xmlsec.encryption.support.DataEncryptionParameters;
import org.opensaml.xmlsec.encryption.support.EncryptionException;
import org.opensaml.xmlsec.encryption.support.KeyAgreementEncryptionConfiguration;
import org.opensaml.xmlsec.encryption.support.KeyEncryptionParameters;
import org.opensaml.xmlsec.encryption.support.RSAOAEPParameters;
import org.opensaml.xmlsec.keyinfo.KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.keyinfo.impl.KeyAgreementKeyInfoGeneratorFactory;
import org.w3c.dom.Document;

/**
 * Utility for common encrypting tasks
 */
public final class SamlEncrypterUtils
{

  private SamlEncrypterUtils()
  {
  }

  /**
   * Encrypts a XML document with an encryption certificate
   *
   * @param doc Messages XML
   * @param encryptionCertificate Encryption Certificate
   * @return Encrypted xml data including xml:EncryptionMethod, xml:EncryptedKey and xml:CipherValue of the message
   * @throws SAMLInternalErrorException Encryption failed
   */
  public static EncryptedData getEncryptedData(final Document doc,
    final X509Certificate encryptionCertificate)
    throws SAMLInternalErrorException
  {
    // Every call generates a new AES-256-GCM content key.
    var encParams = createDataEncryptionParameters();

    // includeCert is false, so an RSA recipient gets no KeyInfo generator.
    var kekParameters = getKeyEncryptionParameters(encryptionCertificate, false);

    var encrypter = setupEncrypter(encParams, kekParameters);

    // The generic XSAny unmarshaller accepts any root element, so the document need not be a
    // registered SAML type.
    Unmarshaller unmarshaller = new XSAnyUnmarshaller();
    try
    {
      XMLObject xmlObject = unmarshaller.unmarshall(doc.getDocumentElement());
      // The same encParams instance used to build the encrypter is passed again here.
      return encrypter.encryptElement(xmlObject, encParams, kekParameters);
    }
    catch (UnmarshallingException e)
    {
      throw new SAMLInternalErrorException("Could not unmarshall xml object.", e);
    }
    catch (EncryptionException e)
    {
      throw new SAMLInternalErrorException("Could not encrypt xml object.", e);
    }
  }

  /**
   * Instantiate a encrypter object for a encryption certificate
   *
   * @param encryptionCertificate Encryption Certificate
   * @return Initialized encrypter object
   * @throws SAMLInternalErrorException Error creating the encrypter
   */
  public static Encrypter setupEncrypter(final X509Certificate encryptionCertificate)
    throws SAMLInternalErrorException
  {
    // Each encrypter is bound to its own freshly generated content key.
    return setupEncrypter(createDataEncryptionParameters(), getKeyEncryptionParameters(encryptionCertificate, false));
  }

  /**
   * Instantiate a encrypter object for a encryption certificate and include the certificate in the key info
   *
   * @param encryptionCertificate Encryption Certificate
   * @param includeCert include the certificate in the key-info (only working with RSA)
   * @return Initialized encrypter object
   * @throws SAMLInternalErrorException Error creating the encrypter
   */
  public static Encrypter setupEncrypter(final X509Certificate encryptionCertificate, boolean includeCert)
    throws SAMLInternalErrorException
  {
    return setupEncrypter(createDataEncryptionParameters(), getKeyEncryptionParameters(encryptionCertificate, includeCert));
  }

  /**
   * Initialize the encrypter object for the message
   *
   * @param encParams Encryption parameters for the message itself
   * @param kek PKI parameters for KEK resolver
   * @return Initialized @{@link Encrypter} for the message
   */
  private static Encrypter setupEncrypter(DataEncryptionParameters encParams, final KeyEncryptionParameters kek)
  {
    final var encrypter = new Encrypter(encParams, kek);
    // INLINE places the EncryptedKey inside the EncryptedData KeyInfo, where the decrypter's
    // inline resolver looks first.
    encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
    return encrypter;
  }

  /**
   * Create the parameter and credentials for keys wrapping with the certificate
   *
   * @param encryptionCertificate Recipients certificate to encrypt the key
   * @param includeCert include the certificate in the key-info (only working with RSA)
   * @return Parameters and Credentials for EncryptedKeys encoding
   * @throws SAMLInternalErrorException certificate algorithm not supported
   */
  private static KeyEncryptionParameters getKeyEncryptionParameters(X509Certificate encryptionCertificate, boolean includeCert)
    throws SAMLInternalErrorException
  {
    final var kekParameters = new KeyEncryptionParameters();
    // Only the exact names "EC" and "RSA" are supported. Any other name, for example "DSA", throws
    // below.
    if ("EC".equals(encryptionCertificate.getPublicKey().getAlgorithm()))
    {
      // For EC, a key-wrapping key is derived through ECDH-ES and the content key is wrapped with
      // AES-256 key wrap. This URI must match the one passed to execute in
      // getKeyAgreementCredential.
      kekParameters.setAlgorithm("http://www.w3.org/2001/04/xmlenc#kw-aes256");
      // The recipient credential holds only the public key, because the private key argument is
      // null.
      Credential keyAgreementCredential = getKeyAgreementCredential(CredentialSupport.getSimpleCredential(encryptionCertificate, null));
      kekParameters.setEncryptionCredential(keyAgreementCredential);
      final KeyAgreementKeyInfoGeneratorFactory newKeyInfoGenerator = new KeyAgreementKeyInfoGeneratorFactory();
      // The generated KeyInfo carries the AgreementMethod, so the recipient can derive the same
      // wrapping key.
      kekParameters.setKeyInfoGenerator(newKeyInfoGenerator.newInstance());
    }
    else if ("RSA".equals(encryptionCertificate.getPublicKey().getAlgorithm()))
    {
      // The mgf1p URI fixes MGF1 with SHA-1, while the digest below sets SHA-256 for OAEP itself.
      kekParameters.setAlgorithm("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p");
      kekParameters.setEncryptionCredential(CredentialSupport.getSimpleCredential(encryptionCertificate, null));
      kekParameters.setRSAOAEPParameters(new RSAOAEPParameters("http://www.w3.org/2001/04/xmlenc#sha256", null, null));
      // Without includeCert no KeyInfo generator is set, so the EncryptedKey names no recipient
      // key.
      if (includeCert)
      {
        // The factory comes from the global encryption configuration's default manager, chosen for
        // an X.509 credential.
        KeyInfoGeneratorFactory kigf = ConfigurationService.get(EncryptionConfiguration.class)
          .getKeyTransportKeyInfoGeneratorManager()
          .getDefaultManager()
          .getFactory(new BasicX509Credential(encryptionCertificate));
        kekParameters.setKeyInfoGenerator(kigf.newInstance());
      }
    }
    else
    {
      throw new SAMLInternalErrorException("Not supported or unknown standard algorithm name: " + encryptionCertificate.getPublicKey().getAlgorithm());
    }
    return kekParameters;
  }

  /**
   * Turns static recipient credentials into ephemeral keypair credentials for ECDH-ES key agreement
   *
   * @param credential Received credentials
   * @return Ephemeral keypair credentials
   * @throws SAMLInternalErrorException Cannot generate ephemeral credentials
   */
  static Credential getKeyAgreementCredential(Credential credential)
    throws SAMLInternalErrorException
  {
    try
    {
      // The global configuration must hold an "EC" entry of type
      // KeyAgreementEncryptionConfiguration. A missing entry or a different type raises an
      // unchecked exception, which is not wrapped here.
      final Collection<KeyAgreementParameter> keyAgreementParameterCollection =
        ((KeyAgreementEncryptionConfiguration)KeyAgreementEncryptionConfiguration.getGlobalKeyAgreementConfigurations()
          .get("EC")).getParameters();

      // Null parameters are rejected before any key agreement is attempted.
      if (keyAgreementParameterCollection == null)
      {
        throw new SAMLInternalErrorException("Key agreement parameters are null");
      }

      final KeyAgreementParameters keyAgreementParameters = new KeyAgreementParameters(keyAgreementParameterCollection);
      final KeyAgreementProcessor keyAgreementProcessor =
        KeyAgreementSupport.getProcessor("http://www.w3.org/2009/xmlenc11#ECDH-ES");

      // The returned credential holds an ephemeral key pair and the derived wrapping key, not the
      // recipient's static key.
      return keyAgreementProcessor.execute(credential, "http://www.w3.org/2001/04/xmlenc#kw-aes256", keyAgreementParameters);
    }
    catch (KeyAgreementException e)
    {
      throw new SAMLInternalErrorException("Could not generate key agreement credentials", e);
    }
  }

  /**
   * Create parameters for message encryption
   *
   * @return Encryption parameters
   * @throws SAMLInternalErrorException Generation of the symmetric key failed
   */
  private static DataEncryptionParameters createDataEncryptionParameters() throws SAMLInternalErrorException
  {
    Credential symmetricCredential;
    try
    {
      // The same URI is used for key generation and for the algorithm set below, so the key length
      // and the declared algorithm agree.
      symmetricCredential = AlgorithmSupport.generateSymmetricKeyAndCredential("http://www.w3.org/2009/xmlenc11#aes256-gcm");
    }
    catch (NoSuchAlgorithmException | KeyException e)
    {
      throw new SAMLInternalErrorException("Could not generate symmetric key.", e);
    }
    final var encParams = new DataEncryptionParameters();
    encParams.setAlgorithm("http://www.w3.org/2009/xmlenc11#aes256-gcm");
    encParams.setEncryptionCredential(symmetricCredential);
    return encParams;
  }

}
