package de.drariren.panstar.sdk.utils.crypto;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Optional;

/**
 * Loads key material.
 */
public final class KeystoreLoader
{

  private KeystoreLoader()
  {
  }

  /**
   * Reads an X.509 certificate.
   *
   * @param encoded the DER encoded certificate
   * @return the certificate, or empty if the bytes are not one
   */
  public static Optional<Certificate> loadX509Certificate(byte[] encoded)
  {
    try
    {
      return Optional.of(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded)));
    }
    catch (CertificateException e)
    {
      return Optional.empty();
    }
  }
}
