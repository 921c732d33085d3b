package de.drariren.panstar.sdk.utils.constant;

import java.security.Provider;

import javax.xml.namespace.QName;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Constants shared by the SAML side.
 */
public final class Common
{

  /**
   * The provider that signs, verifies and decrypts, so that RSA-PSS and brainpool curves work.
   */
  public static final Provider BOUNCY_PROVIDER = new BouncyCastleProvider();

  /**
   * The element that carries the data of a transaction attestation.
   */
  public static final QName TRANSACTION_ATTESTATION_QNAME = new QName(XmlNamespaces.EID_NAMESPACE,
                                                                      "TransactionAttestation",
                                                                      XmlNamespaces.EID_NAMESPACE_PREFIX);

  private Common()
  {
  }
}
