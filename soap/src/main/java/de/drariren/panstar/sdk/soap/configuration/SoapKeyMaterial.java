package de.drariren.panstar.sdk.soap.configuration;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * This contains all the SOAP related key material
 */
public interface SoapKeyMaterial
{

  /**
   * @return the private key used for signing the request message
   */
  PrivateKey getRequestSignatureKey();

  /**
   * @return the Signature certificate of the requester
   */
  X509Certificate getRequestSignatureCertificate();

  /**
   * @return the Signature certificate of the eID server
   */
  X509Certificate getResponseSignatureValidationCertificate();

  /**
   * @return the private key used for authentication during the TLS handshake
   */
  PrivateKey getTlsClientKey();

  /**
   * @return the client certificate for authentication during the TLS handshake
   */
  X509Certificate getTlsClientCertificate();

  /**
   * @return the certificate to validate the server certificate of the used eID server
   * @deprecated Use getTlsServerCertificates() instead.
   */
  @Deprecated(since = "4.3.0", forRemoval = true)
  X509Certificate getTlsServerCertificate();

  /**
   * @return the list of allowed server certificates to verify the server certificate of the used eID server
   */
  default List<X509Certificate> getTlsServerCertificates()
  {
    return List.of(getTlsServerCertificate());
  }
}
