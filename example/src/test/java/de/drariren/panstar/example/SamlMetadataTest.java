/*
 * Tests SamlMetadataConfiguration against the server shared through StandInTest. It covers a
 * request and response trip configured from metadata, refusal of untrusted or unsigned metadata
 * and of an empty trust list, decoding by declared encoding, refresh notifications with a
 * certificate cache that outlives close, and download through a proxy. Some tests change the
 * server's metadata keys, which serveNormalMetadata restores after each test.
 */
package de.drariren.panstar.example;

import static de.drariren.panstar.sdk.saml.SamlTestSupport.SERVER;
import static de.drariren.panstar.sdk.saml.SamlTestSupport.cert;
import static de.drariren.panstar.sdk.saml.SamlTestSupport.configuration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.panstar.sdk.saml.configuration.SamlConfigurationException;
import de.drariren.panstar.sdk.saml.configuration.metadata.CustomParserPool;
import de.drariren.panstar.sdk.saml.configuration.metadata.MetadataRefreshRefreshNotification;
import de.drariren.panstar.sdk.saml.configuration.metadata.SamlMetadataConfiguration;
import de.drariren.panstar.sdk.saml.request.SamlRequestGenerator;
import de.drariren.panstar.sdk.saml.response.SamlResponseHandler;
import de.drariren.panstar.sdk.utils.proxy.ProxyConfig;
import de.drariren.panstar.standin.EidServerStandIn;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.resolver.ResolverException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class SamlMetadataTest extends StandInTest
{

  /**
   * Runs after every test so that a signing or encryption key changed in one test cannot leak into
   * the next through the shared server.
   */
  @AfterEach
  void serveNormalMetadata()
  {
    standIn.setMetadataSigningKey("metadata");
    standIn.setMetadataEncryptionKey("server-rsa");
  }

  /**
   * Trusts exactly one metadata signer, takes the service provider side from SamlTestSupport, and
   * routes downloads through the proxy when one is given.
   */
  static SamlMetadataConfiguration metadataConfiguration(X509Certificate trusted, ProxyConfig proxy) throws Exception
  {
    var sp = configuration("unused", "sp-rsa", "server-rsa");
    return new SamlMetadataConfiguration(standIn.getMetadataUrl(), List.of(trusted), EidServerStandIn.ENTITY_ID,
      sp::getSamlServiceProviderConfiguration, sp::spKeys, () -> sp.spKeys().getPrivate(), Duration.ofMinutes(10), null,
      null, proxy);
  }

  @Test
  void metadataConfiguresARoundTrip() throws Exception
  {
    try (var configuration = metadataConfiguration(cert(SERVER, "metadata"), null))
    {
      configuration.initialize(false);
      // The endpoint and both certificates come from metadata alone, so these checks prove they
      // were parsed from it.
      assertEquals(standIn.getSamlUrl(), configuration.getSamlEidServerConfiguration().getSamlRequestReceiverUrl());
      assertEquals(cert(SERVER, "server-rsa"), configuration.getSamlKeyMaterial().getSamlRequestEncryptionCertificate());
      assertEquals(cert(SERVER, "server-rsa"),
        configuration.getSamlKeyMaterial().getSamlResponseSignatureValidatingCertificate());

      // A full trip through the server shows that the metadata values are usable, not only
      // present.
      String query = SamlResponseTest.send(new SamlRequestGenerator(configuration).createSamlRequestUrl(SamlResponseTest.requestData()));
      assertEquals("ERIKA", new SamlResponseHandler(configuration).parseSamlResponse(query).getPersonalData().getGivenNames());
    }
  }

  @Test
  void untrustedOrUnsignedMetadataIsRefused() throws Exception
  {
    // The metadata is signed with the metadata key, so trusting only server-ec makes initialize
    // fail.
    try (var untrusted = metadataConfiguration(cert(SERVER, "server-ec"), null))
    {
      assertThrows(ComponentInitializationException.class, () -> untrusted.initialize(false));
    }
    standIn.setMetadataSigningKey(null);
    try (var unsigned = metadataConfiguration(cert(SERVER, "metadata"), null))
    {
      assertThrows(ComponentInitializationException.class, () -> unsigned.initialize(false));
    }
    // An empty trust list is refused by the constructor itself, before anything is downloaded.
    assertThrows(SamlConfigurationException.class,
      () -> new SamlMetadataConfiguration(standIn.getMetadataUrl(), List.of(), EidServerStandIn.ENTITY_ID, null, null, null));
    // Failed initialisations must not leave a metadata timer thread behind.
    assertNoMetadataTimerRuns();
  }

  static void assertNoMetadataTimerRuns() throws InterruptedException
  {
    // The short wait gives a thread that is shutting down time to end before the check.
    Thread.sleep(200);
    assertTrue(Thread.getAllStackTraces()
      .keySet()
      .stream()
      .noneMatch(thread -> thread.getName().startsWith("Metadata") && thread.isAlive()));
  }

  @Test
  void metadataBytesAreReadInTheirDeclaredEncoding() throws Exception
  {
    // Ö is written as a single ISO-8859-1 byte, so it only reads back as Ö if the parser honours
    // the declared encoding.
    Document document = new CustomParserPool().parse(new ByteArrayInputStream(
      "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><Location>K\u00d6LN</Location>".getBytes(StandardCharsets.ISO_8859_1)));
    assertEquals("K\u00d6LN", document.getDocumentElement().getTextContent());
  }

  @Test
  void refreshesAreHeardAndCachedCertificatesFollowThem() throws Exception
  {
    BlockingQueue<MetadataRefreshRefreshNotification> notifications = new LinkedBlockingQueue<>();
    var configuration = metadataConfiguration(cert(SERVER, "metadata"), null);
    // a listener that is heard once and then removes itself
    List<Consumer<MetadataRefreshRefreshNotification>> once = new ArrayList<>();
    // The listener removes itself inside its own callback, so removal during notification must
    // work. The list lets the lambda refer to itself.
    once.add(notification -> configuration.getSamlMetadataRefreshNotificator().removeRefreshListener(once.get(0)));
    configuration.getSamlMetadataRefreshNotificator().addRefreshListener(once.get(0));
    configuration.getSamlMetadataRefreshNotificator().addRefreshListener(notifications::add);
    // Notifications arrive on another thread, hence the polls with a 15-second limit.
    configuration.initialize(true);
    assertTrue(notifications.poll(15, TimeUnit.SECONDS).successful());

    // After a successful update, the new encryption certificate becomes the cached one.
    standIn.setMetadataEncryptionKey("server-ec");
    assertTrue(configuration.updateMetadata());
    assertTrue(notifications.poll(15, TimeUnit.SECONDS).successful());

    // Unsigned metadata makes updateMetadata throw, and listeners receive a failed notification
    // that carries the cause.
    standIn.setMetadataSigningKey(null);
    assertThrows(ResolverException.class, configuration::updateMetadata);
    MetadataRefreshRefreshNotification failed = notifications.poll(15, TimeUnit.SECONDS);
    assertFalse(failed.successful());
    assertTrue(failed.throwable().isPresent());

    // The configuration is closed by hand rather than in try-with-resources, so its certificate
    // can still be read afterwards.
    configuration.close();
    // the resolver is gone, so the certificate comes from the cache that followed the last successful refresh
    assertEquals(cert(SERVER, "server-ec"), configuration.getSamlKeyMaterial().getSamlRequestEncryptionCertificate());
    assertNoMetadataTimerRuns();
  }

  @Test
  void metadataIsDownloadedThroughTheProxy() throws Exception
  {
    List<String> proxied = new CopyOnWriteArrayList<>();
    // A small forwarding proxy on a free port records each requested URI and fetches it itself. A
    // proxied HTTP request carries the absolute URI, so getRequestURI can be fetched directly.
    HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    proxy.createContext("/", exchange -> {
      // Closing the exchange in try ensures the connection is released even when forwarding fails.
      try (exchange)
      {
        proxied.add(exchange.getRequestURI().toString());
        byte[] body = SamlResponseTest.HTTP.send(HttpRequest.newBuilder(exchange.getRequestURI()).build(),
          HttpResponse.BodyHandlers.ofByteArray()).body();
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      catch (InterruptedException e)
      {
        // Restores the interrupt flag that catching InterruptedException cleared.
        Thread.currentThread().interrupt();
      }
    });
    proxy.start();
    try (var configuration = metadataConfiguration(cert(SERVER, "metadata"),
      new ProxyConfig("127.0.0.1", proxy.getAddress().getPort(), Optional.empty())))
    {
      configuration.initialize(false);
      // Exactly one download, that of the metadata URL, went through the proxy.
      assertEquals(List.of(standIn.getMetadataUrl()), proxied);
      assertEquals(URI.create(standIn.getSamlUrl()).toString(),
        configuration.getSamlEidServerConfiguration().getSamlRequestReceiverUrl());
    }
    finally
    {
      // Stopped in finally so the port is freed even when an assertion fails.
      proxy.stop(0);
    }
  }
}
