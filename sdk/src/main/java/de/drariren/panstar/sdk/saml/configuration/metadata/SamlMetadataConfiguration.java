package de.drariren.panstar.sdk.saml.configuration.metadata;

import de.drariren.panstar.sdk.saml.SamlInitializer;
import de.drariren.panstar.sdk.saml.configuration.SamlConfiguration;
import de.drariren.panstar.sdk.saml.configuration.SamlConfigurationException;
import de.drariren.panstar.sdk.saml.configuration.SamlEidServerConfiguration;
import de.drariren.panstar.sdk.saml.configuration.SamlKeyMaterial;
import de.drariren.panstar.sdk.saml.configuration.SamlServiceProviderConfiguration;
import de.drariren.panstar.sdk.utils.crypto.KeystoreLoader;
import de.drariren.panstar.sdk.utils.proxy.PanstarSdkProxyConfiguration;
import de.drariren.panstar.sdk.utils.proxy.ProxyConfig;

import java.io.Closeable;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;

import lombok.Getter;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.resolver.CriteriaSet;
import net.shibboleth.utilities.java.support.resolver.ResolverException;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.criterion.EntityIdCriterion;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.metadata.resolver.filter.impl.SignatureValidationFilter;
import org.opensaml.saml.metadata.resolver.impl.HTTPMetadataResolver;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.httpclient.HttpClientSecurityParameters;
import org.opensaml.security.x509.impl.BasicPKIXValidationInformation;
import org.opensaml.security.x509.impl.CertPathPKIXTrustEvaluator;
import org.opensaml.security.x509.impl.StaticPKIXValidationInformationResolver;
import org.opensaml.xmlsec.config.impl.DefaultSecurityConfigurationBootstrap;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.X509Data;
import org.opensaml.xmlsec.signature.support.impl.PKIXSignatureTrustEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service configuration class based on SAML metadata.
 * <p>
 * This metadata is automatically updated.
 */
public class SamlMetadataConfiguration implements SamlConfiguration, Closeable
{

  /**
   * Shared by the resolver and the refresh notificator created in the constructor.
   */
  private static final Logger LOG = LoggerFactory.getLogger(SamlMetadataConfiguration.class);

  /**
   * Used when no minimum refresh delay is given. The maximum delay is always the minimum plus one
   * minute, so the default gives a refresh every 1 to 2 minutes.
   */
  private static final Duration DEFAULT_REFRESH_DELAY = Duration.ofMinutes(1);

  HTTPMetadataResolver metadataResolver;

  /**
   * Non-daemon timer: it keeps the JVM running until close() cancels it.
   */
  @SuppressWarnings("java:S1149")
  private final Timer metadataReloadingTimer = new Timer("Metadata Reloading Timer", false);

  private final String serverEntityId;

  private final Supplier<SamlServiceProviderConfiguration> samlServiceProviderConfiguration;

  private final Supplier<KeyPair> samlResponseDecryptionKeyPair;

  private final Supplier<PrivateKey> samlRequestSigningPrivateKey;

  @Getter
  private final SamlMetadataRefreshNotificator samlMetadataRefreshNotificator;

  /**
   * Both caches stay empty until a successful refresh fills them, and only when initialize(true)
   * was called. While a cache is empty, the key material reads the certificate directly from the
   * current metadata.
   */
  Optional<X509Certificate> cachedSamlRequestEncryptionCertificate = Optional.empty();

  Optional<X509Certificate> cachedSamlResponseSignatureValidatingCertificate = Optional.empty();

  /**
   * Metadata SAML service configuration by metadata url
   *
   * @param serverMetadataUrl url of external metadata to load
   * @param signatureValidationCertificates certificates for validating the metadata signature
   * @param serverEntityId entity ID of the eID server
   * @param samlServiceProviderConfiguration supplier for {@link SamlServiceProviderConfiguration SAML service provider
   *   configuration}
   * @param samlResponseDecryptionKeyPair supplier for key pair for decrypting SAML response assertions
   * @param samlRequestSigningPrivateKey supplier for private key for signing SAML requests
   */
  public SamlMetadataConfiguration(String serverMetadataUrl, List<X509Certificate> signatureValidationCertificates,
    String serverEntityId, Supplier<SamlServiceProviderConfiguration> samlServiceProviderConfiguration, Supplier<KeyPair> samlResponseDecryptionKeyPair,
    Supplier<PrivateKey> samlRequestSigningPrivateKey) throws SamlConfigurationException
  {
    this(serverMetadataUrl,
      signatureValidationCertificates,
      serverEntityId,
      samlServiceProviderConfiguration,
      samlResponseDecryptionKeyPair,
      samlRequestSigningPrivateKey,
      null,
      null,
      null,
      null);
  }

  /**
   * Metadata SAML service configuration by metadata url.
   *
   * @param serverMetadataUrl url of external metadata to load
   * @param signatureValidationCertificates certificates for validating the metadata signature
   * @param serverEntityId entity ID of the eID server
   * @param samlServiceProviderConfiguration supplier for {@link SamlServiceProviderConfiguration SAML service provider
   *   configuration}
   * @param samlResponseDecryptionKeyPair supplier for key pair for decrypting SAML response assertions
   * @param samlRequestSigningPrivateKey supplier for private key for signing SAML requests
   * @param minRefreshDelay optional minimum refresh delay for the metadata fetch interval
   * @param httpClient optional HTTP client (a default HTTP client is used if not set)
   * @param documentBuilderSupplier optional document builder supplier to use for parsing the metadata document
   *   (a default document builder is used if not set)
   * @param proxyConfig optional proxy configuration for the default HTTP client
   */
  public SamlMetadataConfiguration(String serverMetadataUrl, List<X509Certificate> signatureValidationCertificates,
    String serverEntityId, Supplier<SamlServiceProviderConfiguration> samlServiceProviderConfiguration, Supplier<KeyPair> samlResponseDecryptionKeyPair,
    Supplier<PrivateKey> samlRequestSigningPrivateKey, @Nullable Duration minRefreshDelay, @Nullable HttpClient httpClient,
    @Nullable Supplier<DocumentBuilder> documentBuilderSupplier, @Nullable ProxyConfig proxyConfig) throws SamlConfigurationException
  {
    // At least one certificate is required, because the metadata must be signed and checked
    // against these certificates.
    if (signatureValidationCertificates != null && !signatureValidationCertificates.isEmpty())
    {
      try
      {
        // A null here raises NullPointerException, which the catch below turns into a
        // SamlConfigurationException.
        Objects.requireNonNull(serverEntityId, "Server entity ID cannot be null");
        Objects.requireNonNull(samlServiceProviderConfiguration, "SAML service provider configuration cannot be null");
        Objects.requireNonNull(samlResponseDecryptionKeyPair, "SAML response decryption KeyPair cannot be null");
        Objects.requireNonNull(samlRequestSigningPrivateKey, "SAML request signing private key cannot be null");

        // The entity ID must be assigned before addSignatureFilter runs, because the filter's
        // default criteria read it.
        this.serverEntityId = serverEntityId;
        this.samlServiceProviderConfiguration = samlServiceProviderConfiguration;
        this.samlResponseDecryptionKeyPair = samlResponseDecryptionKeyPair;
        this.samlRequestSigningPrivateKey = samlRequestSigningPrivateKey;

        // Runs before any OpenSAML resolver, filter or trust engine below is built. Its
        // InitializationException is wrapped below.
        SamlInitializer.initialize();

        // The given client is used when non-null. Otherwise a default client is built with the
        // optional proxy configuration.
        metadataResolver = new HTTPMetadataResolver(metadataReloadingTimer,
          Objects.requireNonNullElse(httpClient, defaultHttpClient(proxyConfig)),
          serverMetadataUrl);

        metadataResolver.setMinRefreshDelay(Objects.requireNonNullElse(minRefreshDelay, DEFAULT_REFRESH_DELAY));
        // Example: a minimum delay of 5 minutes gives a maximum delay of 6 minutes.
        metadataResolver.setMaxRefreshDelay(metadataResolver.getMinRefreshDelay().plusMinutes(1));
        // Metadata that the resolver considers invalid, such as expired metadata, is rejected
        // instead of being loaded.
        metadataResolver.setRequireValidMetadata(true);
        addSignatureFilter(signatureValidationCertificates);

        metadataResolver.setId("Panstar SAML SDK metadata resolver");
        // Uses the default document builder unless a supplier is given.
        var pool = new CustomParserPool();
        if (documentBuilderSupplier != null)
        {
          pool.setDocumentBuilderSupplier(documentBuilderSupplier);
        }
        metadataResolver.setParserPool(pool);

        // The notificator's timer starts here, before initialize() is called. It checks the
        // resolver every 5 seconds.
        samlMetadataRefreshNotificator = new SamlMetadataRefreshNotificator(metadataResolver, Duration.ofSeconds(5));
      }
      catch (IllegalArgumentException | InitializationException | ResolverException | NullPointerException
        | ComponentInitializationException e)
      {
        // Each listed failure, including a null argument, reaches the caller as a
        // SamlConfigurationException. The reloading timer is already running and is cancelled first.
        metadataReloadingTimer.cancel();
        throw new SamlConfigurationException("Could not initialise SAML metadata configuration", e);
      }
    }
    else
    {
      metadataReloadingTimer.cancel();
      throw new SamlConfigurationException("No signature validation certificates provided");
    }
  }

  /**
   * Initializes the metadata resolver. This will trigger the download of the metadata.
   *
   * @param enableCertificateCaching if this is <code>true</code> then the retrieved certificates are cached and
   *   renewed after each successful metadata refresh.
   */
  public void initialize(boolean enableCertificateCaching) throws ComponentInitializationException
  {
    // Starts the first metadata download. Lookups made before this call find no entity descriptor.
    metadataResolver.initialize();
    if (!enableCertificateCaching)
    {
      return;
    }
    // The notificator reports each refresh attempt at most once. Only successful attempts renew
    // the caches.
    samlMetadataRefreshNotificator.addRefreshListener(notification -> {
      if (!notification.successful())
      {
        LOG.trace("Cached metadata key material is not updated - refresh unsuccessful");
        return;
      }
      // The cache is cleared first so that getSamlKeyMaterial() reads the newly refreshed metadata
      // instead of returning the old cached certificate. If the lookup then fails, the cache stays
      // empty and later calls fall back to reading the metadata directly.
      synchronized (this)
      {
        cachedSamlRequestEncryptionCertificate = Optional.empty();
      }
      try
      {
        cachedSamlRequestEncryptionCertificate = Optional.ofNullable(getSamlKeyMaterial().getSamlRequestEncryptionCertificate());
      }
      catch (SamlConfigurationException e)
      {
        LOG.debug("Could not cache SAML request encryption certificate", e);
      }

      synchronized (this)
      {
        cachedSamlResponseSignatureValidatingCertificate = Optional.empty();
      }
      try
      {
        cachedSamlResponseSignatureValidatingCertificate = Optional.ofNullable(getSamlKeyMaterial()
          .getSamlResponseSignatureValidatingCertificate());
      }
      catch (SamlConfigurationException e)
      {
        LOG.debug("Could not cache SAML response signature validation certificate", e);
      }
    });
  }

  /**
   * Builds a filter that accepts metadata only if its root is signed, and checked with PKIX path
   * validation against the given certificates.
   */
  private void addSignatureFilter(List<X509Certificate> metadataSignatureValidationTruststore)
    throws ComponentInitializationException
  {

    var pkixResolver = new StaticPKIXValidationInformationResolver(
      List.of(new BasicPKIXValidationInformation(metadataSignatureValidationTruststore, null, null)),
      null,
      true);

    // Signing credentials are taken from the KeyInfo inside the metadata signature itself, then
    // validated against the trust anchors above.
    var keyInfoResolver = DefaultSecurityConfigurationBootstrap.buildBasicInlineKeyInfoCredentialResolver();

    var engine = new PKIXSignatureTrustEngine(pkixResolver,
      keyInfoResolver,
      new CertPathPKIXTrustEvaluator(),
      null);

    var signatureValidationFilter = new SignatureValidationFilter(engine);
    signatureValidationFilter.setRequireSignedRoot(true);
    // Checks the signature against the SAML signature profile before cryptographic validation.
    signatureValidationFilter.setSignaturePrevalidator(new SAMLSignatureProfileValidator());
    // Trust evaluation uses the configured eID server entity ID as its criterion.
    signatureValidationFilter.setDefaultCriteria(new CriteriaSet(new EntityIdCriterion(serverEntityId)));

    metadataResolver.setMetadataFilter(signatureValidationFilter);
  }


  /**
   * Set the specified HTTP client security parameters for the metadata resolver.
   *
   * @param params the HTTP client security parameters
   */
  public void updateHttpClientSecurityParameters(HttpClientSecurityParameters params)
  {
    metadataResolver.setHttpClientSecurityParameters(params);
  }

  /**
   * Returns the date and time of the last refresh attempt of the metadata resolver.
   *
   * @return Optional of the time of the last refresh attempt of the metadata resolver
   */
  public Optional<Instant> getLastRefresh()
  {
    return Optional.ofNullable(metadataResolver.getLastRefresh());
  }

  /**
   * Returns the date and time of the last successful refresh attempt of the metadata resolver.
   *
   * @return Optional of the time of the last successful refresh attempt of the metadata resolver
   */
  public Optional<Instant> getLastSuccessfulRefresh()
  {
    return Optional.ofNullable(metadataResolver.getLastSuccessfulRefresh());
  }

  /**
   * Returns the exception thrown while trying to fetch or process the latest refresh of the metadata.
   *
   * @return Optional of the exception occurred during the latest refresh of the metadata if any
   */
  public Optional<Throwable> getLastFailureCause()
  {
    return Optional.ofNullable(metadataResolver.getLastFailureCause());
  }

  /**
   * Returns the expiration date of the metadata resolver.
   *
   * @return Optional of the expiration time of the metadata resolver
   */
  public Optional<Instant> getExpirationTime()
  {
    return Optional.ofNullable(metadataResolver.getExpirationTime());
  }

  private HttpClient defaultHttpClient(@Nullable ProxyConfig proxyConfig)
  {
    LOG.debug("Using default HTTP Client for SAML metadata refresh");
    // System properties, such as the JVM proxy settings, are used only when no proxy configuration
    // is given. With a proxy configuration, proxy settings come from that configuration alone.
    return PanstarSdkProxyConfiguration.updateApacheHttpClient(proxyConfig == null ? HttpClientBuilder.create()
      .useSystemProperties() : HttpClientBuilder.create(), proxyConfig).build();
  }

  /**
   * Closes the {@link SamlMetadataRefreshNotificator}, destroys the metadata resolver and cancels the reloading
   * timer.
   */
  @Override
  public void close()
  {
    // The notificator is stopped first so that no check runs against a destroyed resolver. Its
    // timer and the reloading timer must both be cancelled, or their threads keep the JVM alive.
    samlMetadataRefreshNotificator.close();
    metadataResolver.destroy();
    metadataReloadingTimer.cancel();
  }


  /**
   * Manually triggers a metadata refresh.
   *
   * @return whether the refresh was successful
   */
  public Boolean updateMetadata() throws ResolverException
  {
    // Refreshes synchronously. Listeners learn of this attempt only at the notificator's next
    // check.
    metadataResolver.refresh();
    return metadataResolver.wasLastRefreshSuccess();
  }

  /**
   * Returns the key material used for signing, encrypting and decrypting.
   */
  @Override
  public SamlKeyMaterial getSamlKeyMaterial()
  {
    // A new instance is returned on each call. The keys come from the suppliers on every access
    // and are not held here.
    return new SamlKeyMaterial()
    {
      @Override
      public PrivateKey getSamlRequestSigningPrivateKey()
      {
        return SamlMetadataConfiguration.this.samlRequestSigningPrivateKey.get();
      }

      @Override
      public KeyPair getSamlResponseDecryptionKeyPair()
      {
        return SamlMetadataConfiguration.this.samlResponseDecryptionKeyPair.get();
      }

      @Override
      public X509Certificate getSamlResponseSignatureValidatingCertificate()
        throws SamlConfigurationException
      {
        synchronized (this)
        {
          if (SamlMetadataConfiguration.this.cachedSamlResponseSignatureValidatingCertificate.isPresent())
          {
            return SamlMetadataConfiguration.this.cachedSamlResponseSignatureValidatingCertificate.get();
          }
        }

        // Takes the signing certificate with the latest notBefore. On a tie, the one listed first
        // in the metadata wins. If there is none, an exception is thrown.
        Optional<X509Certificate> optionalX509Certificate = SamlMetadataConfiguration.this.getCertificatesFromMetadataByUsageType(
          UsageType.SIGNING)
          .stream()
          .max(Comparator.comparing(X509Certificate::getNotBefore));

        if (optionalX509Certificate.isEmpty())
        {
          throw new SamlConfigurationException("Could not find signing certificate in metadata");
        }

        return optionalX509Certificate.get();
      }

      @Override
      public X509Certificate getSamlRequestEncryptionCertificate()
        throws SamlConfigurationException
      {
        synchronized (this)
        {
          if (SamlMetadataConfiguration.this.cachedSamlRequestEncryptionCertificate.isPresent())
          {
            return SamlMetadataConfiguration.this.cachedSamlRequestEncryptionCertificate.get();
          }
        }

        // Same selection rule as for the signing certificate, applied to encryption certificates.
        Optional<X509Certificate> optionalX509Certificate = SamlMetadataConfiguration.this.getCertificatesFromMetadataByUsageType(
          UsageType.ENCRYPTION)
          .stream()
          .max(Comparator.comparing(X509Certificate::getNotBefore));

        if (optionalX509Certificate.isEmpty())
        {
          throw new SamlConfigurationException("Could not find encryption certificate in metadata");
        }

        return optionalX509Certificate.get();
      }
    };
  }

  private List<X509Certificate> getCertificatesFromMetadataByUsageType(UsageType usageType)
    throws SamlConfigurationException
  {
    // Only key descriptors whose use equals the requested type are included. Descriptors with a
    // different or unspecified use are skipped.
    List<org.opensaml.xmlsec.signature.X509Certificate> certificates = getIdpssoDescriptor().getKeyDescriptors()
      .stream()
      .filter(s -> usageType.equals(s.getUse()))
      .map(KeyDescriptor::getKeyInfo)
      .map(KeyInfo::getX509Datas)
      .flatMap(List::stream)
      .map(X509Data::getX509Certificates)
      .flatMap(List::stream)
      .toList();

    List<X509Certificate> parsedCertificates = new ArrayList<>(certificates.size());
    Base64.Decoder decoder = Base64.getMimeDecoder();
    for (var certificate : certificates)
    {
      String value = certificate.getValue();
      try
      {
        // Invalid Base64 raises IllegalArgumentException, which is handled below. A single bad
        // certificate fails the whole lookup.
        byte[] decode = decoder.decode(value);
        // If the bytes do not parse as a certificate, a SamlConfigurationException is thrown
        // directly, without the warning log.
        var x509Certificate = (X509Certificate)KeystoreLoader.loadX509Certificate(decode)
          .orElseThrow(() -> new SamlConfigurationException("Could not parse certificate from metadata"));
        parsedCertificates.add(x509Certificate);
      }
      catch (IllegalArgumentException e)
      {
        LOG.warn("Could not parse certificate from metadata. Base64: {}", certificate.getValue(), e);
        throw new SamlConfigurationException("Metadata certificate base64 is invalid", e);
      }
    }
    return parsedCertificates;
  }

  /**
   * Returns the configuration of the eID Server to be used for the SAML requests.
   */
  @Override
  public SamlEidServerConfiguration getSamlEidServerConfiguration()
  {
    // The URL is resolved at each call, so it follows the metadata after a refresh. The first SSO
    // service with HTTP-Redirect binding is used.
    return () -> {
      Optional<SingleSignOnService> ssoService = getIdpssoDescriptor().getSingleSignOnServices()
        .stream()
        .filter(s -> SAMLConstants.SAML2_REDIRECT_BINDING_URI.equals(s.getBinding()))
        .findFirst();
      if (ssoService.isEmpty())
      {
        throw new SamlConfigurationException("Could not find request receiver url for redirect binding");
      }
      return ssoService.get().getLocation();
    };
  }

  private IDPSSODescriptor getIdpssoDescriptor() throws SamlConfigurationException
  {
    // Only an IdP descriptor that supports the SAML 2.0 protocol is accepted.
    IDPSSODescriptor idpssoDescriptor = getEntityDescriptor().getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
    if (idpssoDescriptor == null)
    {
      throw new SamlConfigurationException("Metadata do not contain an IDPSSODescriptor");
    }
    return idpssoDescriptor;
  }

  private EntityDescriptor getEntityDescriptor() throws SamlConfigurationException
  {
    var criteriaSet = new CriteriaSet();
    criteriaSet.add(new EntityIdCriterion(serverEntityId));
    try
    {
      // Returns null when the metadata is not loaded yet or has no entity with the server entity
      // ID.
      EntityDescriptor entityDescriptor = metadataResolver.resolveSingle(criteriaSet);
      if (entityDescriptor == null)
      {
        throw new SamlConfigurationException("Could not find resolved metadata");
      }
      return entityDescriptor;
    }
    catch (ResolverException e)
    {
      throw new SamlConfigurationException("Could not resolve metadata", e);
    }
  }

  @Override
  public SamlServiceProviderConfiguration getSamlServiceProviderConfiguration()
  {
    return samlServiceProviderConfiguration.get();
  }
}
