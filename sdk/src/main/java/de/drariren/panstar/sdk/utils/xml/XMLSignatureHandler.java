package de.drariren.panstar.sdk.utils.xml;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds enveloped XML signatures to SAML objects and checks them.
 */
public final class XMLSignatureHandler
{

  private static final Logger LOG = LoggerFactory.getLogger(XMLSignatureHandler.class);

  /**
   * What the KeyInfo of a signature carries.
   */
  public enum SigEntryType
  {
    /**
     * The signer's certificate
     */
    CERTIFICATE,

    /**
     * Nothing: the receiver knows the signer's certificate
     */
    NONE
  }

  private XMLSignatureHandler()
  {
  }

  /**
   * Prepares an enveloped signature of the object: RSA-PSS for RSA keys, ECDSA for EC keys, both with SHA-256. The
   * signature value is computed once the object is marshalled, by {@link org.opensaml.xmlsec.signature.support.Signer}.
   *
   * @param signableObject the object to sign
   * @param signingKey the signer's private key
   * @param certificate the certificate of the signing credential, which the KeyInfo carries with
   *   {@link SigEntryType#CERTIFICATE}
   * @param sigEntryType what the KeyInfo carries
   */
  public static void addSignature(SignableSAMLObject signableObject, PrivateKey signingKey, X509Certificate certificate,
    SigEntryType sigEntryType) throws CertificateEncodingException
  {
    var signature = (Signature)XMLObjectSupport.buildXMLObject(Signature.DEFAULT_ELEMENT_NAME);
    signature.setSigningCredential(new BasicX509Credential(certificate, signingKey));
    signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
    if ("RSA".equals(signingKey.getAlgorithm()))
    {
      signature.setSignatureAlgorithm("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1");
    }
    else if ("EC".equals(signingKey.getAlgorithm()))
    {
      signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_ECDSA_SHA256);
    }
    else
    {
      throw new IllegalArgumentException("Unsupported signature key algorithm: " + signingKey.getAlgorithm());
    }
    if (sigEntryType == SigEntryType.CERTIFICATE)
    {
      var keyInfo = (KeyInfo)XMLObjectSupport.buildXMLObject(KeyInfo.DEFAULT_ELEMENT_NAME);
      KeyInfoSupport.addCertificate(keyInfo, certificate);
      signature.setKeyInfo(keyInfo);
    }
    signableObject.setSignature(signature);
  }

  /**
   * Checks a signature against the given certificates.
   *
   * @param signature the signature, as unmarshalled with its object
   * @param certificates the certificates one of which must verify it
   * @throws SignatureException if there is no signature, or none of the certificates verifies it
   */
  public static void checkSignature(Signature signature, X509Certificate[] certificates) throws SignatureException
  {
    if (signature == null)
    {
      throw new SignatureException("The XML signature is missing");
    }
    new SAMLSignatureProfileValidator().validate(signature);
    for (X509Certificate certificate : certificates)
    {
      try
      {
        SignatureValidator.validate(signature, new BasicX509Credential(certificate));
        return;
      }
      catch (SignatureException e)
      {
        LOG.debug("Signature does not verify with {}", certificate.getSubjectX500Principal(), e);
      }
    }
    throw new SignatureException("The XML signature does not verify with any of the given certificates");
  }
}
