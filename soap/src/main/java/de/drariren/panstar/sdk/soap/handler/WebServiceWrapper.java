/*
 * Builds a ready-to-use TR-03130 eID SOAP port from the bundled WSDL and configures it for each
 * call of getEidPort. getEidPort sets the endpoint address, optional Brave tracing, WS-Security
 * signing and verification material, optional HTTP proxy with Basic credentials, and mutual TLS.
 * Its helpers build in-memory JKS key stores from the key material in SoapConfiguration, all
 * protected by one random password. That password is generated once per class load and shared by
 * all instances. Every getEidPort call creates fresh key stores, key managers and trust managers,
 * so configuration changes take effect on the next port.
 */
package de.drariren.panstar.sdk.soap.handler;

import brave.Tracing;

import de.bund.bsi.eid240.EID;
import de.drariren.panstar.sdk.soap.configuration.SoapConfiguration;
import de.drariren.panstar.sdk.soap.exception.SoapException;
import de.drariren.panstar.sdk.utils.proxy.ProxyConfig;
import de.drariren.panstar.sdk.utils.proxy.ProxyCredentials;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.namespace.QName;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.security.ProxyAuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.tracing.brave.BraveClientFeature;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.wss4j.common.crypto.CryptoFactory;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.util.Loader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TR-03130 {@link Service} implementation, which provides a {@link EID} port for SOAP calls.
 */
class WebServiceWrapper extends Service
{

  /**
   * Serves both as the signature username handed to CXF and as the alias of the signing key in the
   * signature key store, so the security layer finds the key under this name.
   */
  private static final String SIGNATURE_USER = "client";

  // nine random letters from a cryptographically strong source
  private static final String SIGNATURE_PASSWORD = RandomStringUtils.random(9, 0, 0, true, false, null,
    new SecureRandom());

  /**
   * Shared by all instances; it logs only configuration choices and never key material.
   */
  private static final Logger LOG = LoggerFactory.getLogger(WebServiceWrapper.class);

  private final SoapConfiguration soapConfiguration;

  private final Tracing tracing;

  WebServiceWrapper(SoapConfiguration soapConfiguration, Tracing tracing)
  {
    // The WSDL is loaded from the classpath, and the QName must name the service declared in that
    // WSDL, or the port cannot be created.
    super(WebServiceWrapper.class.getResource("/wsdl/TR-03130eID-Server240.wsdl"),
      new QName("http://bsi.bund.de/eID/", "eID"));
    this.soapConfiguration = soapConfiguration;
    this.tracing = tracing;
  }

  EID getEidPort() throws SoapException
  {
    EID port;
    // Without a Tracing instance the port is plain; otherwise the Brave feature attaches tracing
    // to each outgoing call.
    if (tracing == null)
    {
      port = getPort(EID.class);
    }
    else
    {
      final BraveClientFeature bcf = new BraveClientFeature(tracing);
      port = getPort(EID.class, bcf);
    }

    BindingProvider bindingProvider = (BindingProvider)port;
    // Overrides the address from the WSDL with the configured endpoint, so the WSDL's own address
    // is never used.
    bindingProvider.getRequestContext()
      .put("jakarta.xml.ws.service.endpoint.address", soapConfiguration.getSoapEidServerConfiguration()
        .getSoapEndpointUrl());
    // A new Merlin crypto is built for every port; it holds the request signing key and the
    // server's response verification certificate.
    bindingProvider.getRequestContext().put("security.signature.crypto", getSignatureCrypto());
    bindingProvider.getRequestContext().put("security.signature.username", SIGNATURE_USER);
    // The random password lets the security layer unlock the signing key, which
    // getSignatureClientKeyStore stored under this same password.
    bindingProvider.getRequestContext().put("security.signature.password", SIGNATURE_PASSWORD);

    Client client = ClientProxy.getClient(port);
    // The cast assumes the port uses CXF's HTTP transport, which is what permits the proxy and TLS
    // settings below.
    HTTPConduit httpConduit = (HTTPConduit)client.getConduit();

    soapConfiguration.getProxyConfig().ifPresent((ProxyConfig p) -> {
      LOG.debug("Using proxy configuration {}", p);
      // Changes the conduit's existing client policy, so its other settings are kept, then stores
      // it back.
      HTTPClientPolicy policy = httpConduit.getClient();
      policy.setProxyServer(p.proxyHost());
      policy.setProxyServerPort(p.proxyPort());
      httpConduit.setClient(policy);

      p.credentials().ifPresent((ProxyCredentials cred) -> {
        LOG.debug("Using proxy with credentials");
        ProxyAuthorizationPolicy proxyAuth = new ProxyAuthorizationPolicy();
        proxyAuth.setUserName(cred.username());
        proxyAuth.setPassword(cred.password());
        proxyAuth.setAuthorizationType("Basic");
        httpConduit.setProxyAuthorization(proxyAuth);
      });
    });

    // These fresh TLS parameters replace any that the conduit held before, so only the trust and
    // key managers built here apply.
    TLSClientParameters tlsClientParameters = new TLSClientParameters();
    tlsClientParameters.setTrustManagers(getTrustManager());
    tlsClientParameters.setKeyManagers(getKeyManager());
    httpConduit.setTlsClientParameters(tlsClientParameters);
    return port;
  }

  /**
   * Get the client's key manager for TLS authentication (two way).
   *
   * @return key manager
   */
  private KeyManager[] getKeyManager() throws SoapException
  {
    try
    {
      // Loading with a null stream creates an empty store in memory; no file is read or written.
      KeyStore keyStore = KeyStore.getInstance("JKS");
      keyStore.load(null, SIGNATURE_PASSWORD.toCharArray());
      // The store holds exactly one key entry, so the key manager always presents this certificate
      // for client authentication.
      keyStore.setKeyEntry("clientTlsKey",
        soapConfiguration.getSoapKeyMaterial().getTlsClientKey(),
        SIGNATURE_PASSWORD.toCharArray(),
        ArrayUtils.toArray(soapConfiguration.getSoapKeyMaterial().getTlsClientCertificate()));
      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // The factory unlocks keys with this password, so it must equal the one used in setKeyEntry
      // above.
      keyManagerFactory.init(keyStore, SIGNATURE_PASSWORD.toCharArray());
      return keyManagerFactory.getKeyManagers();
    }
    catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | IOException
      | CertificateException e)
    {
      throw new SoapException("Can not create key manager for tls client authentication", e);
    }
  }

  /**
   * Get the trust store for the TLS communication.
   *
   * @return Optional custom certificate based trust store, otherwise the Java CA trust store
   */
  private TrustManager[] getTrustManager() throws SoapException
  {
    try
    {
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
        .getDefaultAlgorithm());
      // The helper initialises the factory; without that call getTrustManagers throws
      // IllegalStateException, which is why that exception is caught here.
      configureTrustManagerTrustStore(soapConfiguration.getSoapKeyMaterial().getTlsServerCertificates(),
        trustManagerFactory);
      return trustManagerFactory.getTrustManagers();
    }
    catch (KeyStoreException | NoSuchAlgorithmException | InvalidAlgorithmParameterException
      | IllegalStateException e)
    {
      throw new SoapException("Can not create trust manager for tls client authentication", e);
    }
  }

  private void configureTrustManagerTrustStore(List<X509Certificate> trustCertificates,
    TrustManagerFactory trustManagerFactory) throws KeyStoreException, InvalidAlgorithmParameterException,
    NoSuchAlgorithmException
  {
    // A null or empty list falls back to the JVM's default CA trust store through init with a null
    // KeyStore.
    if (trustCertificates == null || trustCertificates.isEmpty())
    {
      LOG.debug("Using CA certificates as SOAP trust truststore");
      trustManagerFactory.init((KeyStore)null);
    }
    else
    {
      LOG.debug("Using {} custom certificates as SOAP trust truststore", trustCertificates.size());
      LOG.trace("Certificates for SOAP trust truststore:\n{}",
        trustCertificates.stream().map(Certificate::toString).collect(Collectors.joining("\n ======== \n")));
      // Each configured certificate becomes a trust anchor with no name constraints; the set drops
      // duplicate equal certificates.
      Set<TrustAnchor> trustAnchors = trustCertificates.stream()
        .map(s -> new TrustAnchor(s, null))
        .collect(Collectors.toSet());

      // The selector has no criteria, so any server certificate may be the target as long as it
      // chains to one of the anchors.
      PKIXBuilderParameters pkixBuilderParameters = new PKIXBuilderParameters(trustAnchors, new X509CertSelector());
      if (soapConfiguration.isServerCertificateCrlCheckEnabled())
      {
        LOG.debug("SOAP TLS validation CRL check enabled");
        // Revocation checking uses the PKIX validator's default checker, which is added to the
        // path checks.
        PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker)CertPathValidator.getInstance("PKIX")
          .getRevocationChecker();
        pkixBuilderParameters.addCertPathChecker(revocationChecker);
      }
      else
      {
        LOG.debug("SOAP TLS validation CRL check disabled");
        // PKIX parameters enable revocation checking by default, so it is switched off explicitly
        // when the CRL check is disabled.
        pkixBuilderParameters.setRevocationEnabled(false);
      }

      // Path building then runs under these parameters instead of the default trust store, and an
      // unsupported factory algorithm throws InvalidAlgorithmParameterException.
      trustManagerFactory.init(new CertPathTrustManagerParameters(pkixBuilderParameters));
    }
  }

  private Merlin getSignatureCrypto() throws SoapException
  {
    try
    {
      // Merlin starts with empty properties and no stored key store; the store built below is set
      // directly instead.
      Merlin merlin = new Merlin(new Properties(), Loader.getClassLoader(CryptoFactory.class), null);
      KeyStore signatureClientKeyStore = getSignatureClientKeyStore();
      // The trusted entry "server" sits next to the signing key, so one store both signs requests
      // and verifies the server's response signatures.
      signatureClientKeyStore.setCertificateEntry("server",
        soapConfiguration.getSoapKeyMaterial().getResponseSignatureValidationCertificate());
      merlin.setKeyStore(signatureClientKeyStore);
      return merlin;
    }
    catch (WSSecurityException | IOException | KeyStoreException e)
    {
      throw new SoapException("Can not create crypto provider for web service communication", e);
    }
  }

  private KeyStore getSignatureClientKeyStore() throws SoapException
  {
    try
    {
      KeyStore virtualKeyStore = KeyStore.getInstance("JKS");
      virtualKeyStore.load(null, SIGNATURE_PASSWORD.toCharArray());
      // The alias is SIGNATURE_USER, matching the username put in the request context, and the
      // password matches the one given there.
      virtualKeyStore.setKeyEntry(SIGNATURE_USER,
        soapConfiguration.getSoapKeyMaterial().getRequestSignatureKey(),
        SIGNATURE_PASSWORD.toCharArray(),
        new Certificate[]{soapConfiguration.getSoapKeyMaterial().getRequestSignatureCertificate()});
      return virtualKeyStore;
    }
    catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e)
    {
      throw new SoapException("Can not create key store for soap signatures", e);
    }
  }
}
