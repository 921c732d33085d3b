/*
 * Tests SoapHandler and LoadbalancingSoapHandler against the standIn eID server: getTcToken opens
 * a session, getResult fetches that session's data, and getServerInfo queries the server. The
 * Configuration record turns aliases, pinned certificates, a CRL flag and an optional proxy into
 * the configuration interfaces the handlers read, and each security test changes one of these to
 * show the handler refuses the exchange. Handlers get fresh JCache caches from cache, and the
 * proxy test runs a loopback CONNECT proxy through tunnel to observe the traffic.
 */
package de.drariren.panstar.example;

import static de.drariren.panstar.sdk.saml.SamlTestSupport.SERVER;
import static de.drariren.panstar.sdk.saml.SamlTestSupport.SP;
import static de.drariren.panstar.sdk.saml.SamlTestSupport.cert;
import static de.drariren.panstar.sdk.saml.SamlTestSupport.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bund.bsi.eid240.AgeVerificationRequestType;
import de.bund.bsi.eid240.AttributeRequestType;
import de.bund.bsi.eid240.AttributeResponseType;
import de.bund.bsi.eid240.GetResultResponse;
import de.drariren.panstar.sdk.soap.configuration.LoadbalancingSoapConfiguration;
import de.drariren.panstar.sdk.soap.configuration.SoapEidServerConfiguration;
import de.drariren.panstar.sdk.soap.configuration.SoapKeyMaterial;
import de.drariren.panstar.sdk.soap.exception.GetResultException;
import de.drariren.panstar.sdk.soap.exception.NoResultYetException;
import de.drariren.panstar.sdk.soap.exception.SoapException;
import de.drariren.panstar.sdk.soap.handler.DefaultTracing;
import de.drariren.panstar.sdk.soap.handler.LoadbalancingSoapHandler;
import de.drariren.panstar.sdk.soap.handler.SoapHandler;
import de.drariren.panstar.sdk.soap.handler.TcTokenWrapper;
import de.drariren.panstar.sdk.utils.RequestData;
import de.drariren.panstar.sdk.utils.exception.InvalidInputException;
import de.drariren.panstar.sdk.utils.loadbalancing.ServerChooser;
import de.drariren.panstar.sdk.utils.proxy.ProxyConfig;
import de.drariren.panstar.standin.EidServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.cache.Cache;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;

import org.junit.jupiter.api.Test;

class SoapHandlerTest extends StandInTest
{

  /**
   * Implements LoadbalancingSoapConfiguration from plain values, so the same record serves both
   * the single and the load-balancing handler.
   */
  record Configuration(String url, String signingAlias, String responseAlias, List<X509Certificate> pinned,
    boolean crlCheck, Optional<ProxyConfig> proxy) implements LoadbalancingSoapConfiguration
  {

    /**
     * Defaults: sign with sp-rsa, verify responses against server-rsa, pin the server's tls
     * certificate, CRL check on, no proxy; the full constructor lets a test change any one of
     * these.
     */
    Configuration(String url) throws Exception
    {
      this(url, "sp-rsa", "server-rsa", List.of(cert(SERVER, "tls")), true, Optional.empty());
    }

    @Override
    public SoapKeyMaterial getSoapKeyMaterial()
    {
      // Reading keys and certificates throws checked exceptions the interface method cannot
      // declare, so they are wrapped in IllegalStateException.
      try
      {
        // Only the alias "sp-rsa" is read from the SP store; any other signing alias, such as
        // "metadata", is looked up in the SERVER store.
        var signingStore = "sp-rsa".equals(signingAlias) ? SP : SERVER;
        PrivateKey signingKey = key(signingStore, signingAlias);
        X509Certificate signingCertificate = cert(signingStore, signingAlias);
        // The TLS client key pair stays sp-rsa whatever signingAlias is, so the signing tests
        // change message security only.
        PrivateKey tlsKey = key(SP, "sp-rsa");
        X509Certificate tlsCertificate = cert(SP, "sp-rsa");
        X509Certificate serverCertificate = cert(SERVER, responseAlias);
        return new SoapKeyMaterial()
        {
          @Override
          public PrivateKey getRequestSignatureKey()
          {
            return signingKey;
          }

          @Override
          public X509Certificate getRequestSignatureCertificate()
          {
            return signingCertificate;
          }

          @Override
          public X509Certificate getResponseSignatureValidationCertificate()
          {
            return serverCertificate;
          }

          @Override
          public PrivateKey getTlsClientKey()
          {
            return tlsKey;
          }

          @Override
          public X509Certificate getTlsClientCertificate()
          {
            return tlsCertificate;
          }

          // Returns the first pin only; the list form below carries all pinned certificates.
          @Override
          @SuppressWarnings("removal")
          public X509Certificate getTlsServerCertificate()
          {
            return pinned.get(0);
          }

          @Override
          public List<X509Certificate> getTlsServerCertificates()
          {
            return pinned;
          }
        };
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public SoapEidServerConfiguration getSoapEidServerConfiguration()
    {
      return () -> url;
    }

    @Override
    public boolean isServerCertificateCrlCheckEnabled()
    {
      return crlCheck;
    }

    @Override
    public Optional<ProxyConfig> getProxyConfig()
    {
      return proxy;
    }

    /**
     * The URL doubles as identifier, so two servers on different ports are told apart.
     */
    @Override
    public String getConfigurationIdentifier()
    {
      return url;
    }
  }

  /**
   * Every call creates a new cache under a random name, because createCache fails for a name that
   * already exists and the default cache manager is shared across tests.
   */
  static <T> Cache<String, T> cache(Class<T> type)
  {
    return Caching.getCachingProvider()
      .getCacheManager()
      .createCache(UUID.randomUUID().toString(), new MutableConfiguration<String, T>().setStoreByValue(false));
  }

  static SoapHandler handler(Configuration configuration) throws Exception
  {
    // Each handler gets its own Integer cache, so nothing carries over between handlers of
    // different tests.
    return new SoapHandler(configuration, null, cache(Integer.class));
  }

  /**
   * Family names are not requested, which is why resultComesAfterNoResultYet expects them to be
   * null.
   */
  static RequestData requestData()
  {
    RequestData requestData = new RequestData();
    requestData.getUseOperations().setGivenNames(AttributeRequestType.REQUIRED);
    requestData.getUseOperations().setArtisticName(AttributeRequestType.ALLOWED);
    requestData.getUseOperations().setAgeVerification(AttributeRequestType.REQUIRED);
    var age = new AgeVerificationRequestType();
    age.setAge(18);
    requestData.setAgeVerificationRequest(age);
    return requestData;
  }

  @Test
  void tcTokenStartsASession() throws Exception
  {
    TcTokenWrapper token = handler(new Configuration(standIn.getSoapUrl())).getTcToken(requestData(),
      "https://sp.example/refresh?app=1");
    // The expected server address is the SOAP URL with /eID replaced by /paos.
    assertEquals(standIn.getSoapUrl().replace("/eID", "/paos"), token.getTcToken().getServerAddress());
    assertEquals("urn:ietf:rfc:4279", token.getTcToken().getPathSecurityProtocol());
    assertEquals("urn:liberty:paos:2006-08", token.getTcToken().getBinding());
    assertEquals(32, token.getTcToken().getPathSecurityParameters().getPSK().length);
    assertNotNull(token.getTcToken().getSessionIdentifier());
    // The refresh URL already has the query app=1, so the session ID is expected as a further
    // parameter joined with '&'.
    assertEquals("https://sp.example/refresh?app=1&sessionId=" + token.getSessionIdentifier(),
      token.getTcToken().getRefreshAddress());
    assertTrue(token.getTcTokenAsString().contains("<SessionIdentifier>" + token.getTcToken().getSessionIdentifier()));
  }

  @Test
  void unreachableServerGivesTheErrorAddressOrFails() throws Exception
  {
    // Port 0 binds a free ephemeral port; the socket closes when the try block ends, leaving a
    // known port number with nothing listening on it.
    int closedPort;
    try (var socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      closedPort = socket.getLocalPort();
    }
    var handler = handler(new Configuration("https://127.0.0.1:" + closedPort + "/eID"));
    // With an error address the handler returns a token carrying just that address, no server
    // address and no session; without one the same failure is thrown as SoapException, and a null
    // refresh address is refused as invalid input.
    TcTokenWrapper token = handler.getTcToken(requestData(), "https://sp.example/refresh", "https://sp.example/error");
    assertEquals("https://sp.example/error", token.getTcToken().getCommunicationErrorAddress());
    assertNull(token.getTcToken().getServerAddress());
    assertNull(token.getSessionIdentifier());
    assertThrows(SoapException.class, () -> handler.getTcToken(requestData(), "https://sp.example/refresh"));
    assertThrows(InvalidInputException.class, () -> handler.getTcToken(requestData(), null));
  }

  @Test
  void resultComesAfterNoResultYet() throws Exception
  {
    var handler = handler(new Configuration(standIn.getSoapUrl()));
    String sessionId = handler.getTcToken(requestData(), "https://sp.example/refresh").getSessionIdentifier();
    // The test expects the first poll of a session to report no result yet and the second to
    // return the data; a third poll of the same session fails like an unknown ID, and an empty ID
    // is rejected as input.
    assertThrows(NoResultYetException.class, () -> handler.getResult(sessionId));
    GetResultResponse result = handler.getResult(sessionId);
    assertEquals("ERIKA", result.getPersonalData().getGivenNames());
    assertNull(result.getPersonalData().getFamilyNames());
    assertEquals(AttributeResponseType.NOTONCHIP, result.getOperationsAllowedByUser().getArtisticName());
    assertTrue(result.getFulfilsAgeVerification().isFulfilsRequest());

    assertThrows(GetResultException.class, () -> handler.getResult(sessionId));
    assertThrows(GetResultException.class, () -> handler.getResult("unknown"));
    assertThrows(InvalidInputException.class, () -> handler.getResult(""));
  }

  @Test
  void serverInfoAndNewConfiguration() throws Exception
  {
    var handler = handler(new Configuration(standIn.getSoapUrl()));
    assertEquals("Stand-in eID server 2.4.0", handler.getServerInfo().getServerVersion());
    // A blank URL is refused and the earlier configuration stays in effect, as the next
    // getServerInfo shows; the valid update also switches on DefaultTracing, after which the
    // server has recorded a traceparent.
    assertThrows(InvalidInputException.class, () -> handler.updateConfiguration(new Configuration(" "), null));
    assertEquals("Stand-in eID server 2.4.0", handler.getServerInfo().getServerVersion());
    handler.updateConfiguration(new Configuration(standIn.getSoapUrl()), DefaultTracing.INSTANCE);
    handler.getServerInfo();
    assertNotNull(standIn.getLastTraceparent());
  }

  @Test
  void loadbalancedSessionsGetTheirResultFromTheirServer() throws Exception
  {
    // A second server is started for this test and closed by the try block.
    try (var second = EidServerStandIn.start(0, 0))
    {
      var first = new Configuration(standIn.getSoapUrl());
      var other = new Configuration(second.getSoapUrl());
      // The LoadbalancingSoapConfiguration cache lets getResult find the configuration a session
      // was started with; an ID never started fails with "Could not find SOAP config".
      var handler = new LoadbalancingSoapHandler(new ServerChooser<LoadbalancingSoapConfiguration>(List.of(first, other)), null,
        cache(Integer.class), cache(LoadbalancingSoapConfiguration.class));
      var firstToken = handler.getTcToken(requestData(), "https://sp.example/refresh");
      var secondToken = handler.getTcToken(requestData(), "https://sp.example/refresh");
      // The chooser is expected to hand the second request to the second configuration, so each
      // session must be polled on its own server.
      assertEquals(second.getSoapUrl().replace("/eID", "/paos"), secondToken.getTcToken().getServerAddress());
      for (var token : List.of(firstToken, secondToken))
      {
        assertThrows(NoResultYetException.class, () -> handler.getResult(token.getSessionIdentifier()));
        assertEquals("ERIKA", handler.getResult(token.getSessionIdentifier()).getPersonalData().getGivenNames());
      }
      assertEquals("Stand-in eID server 2.4.0", handler.getServerInfo(other).getServerVersion());
      var e = assertThrows(SoapException.class, () -> handler.getResult("never-started"));
      assertTrue(e.getMessage().startsWith("Could not find SOAP config"));
    }
  }

  @Test
  void transportAndMessageSecurityAreEnforced() throws Exception
  {
    String url = standIn.getSoapUrl();
    // The request is signed with the "metadata" key from the SERVER store, which the server does
    // not accept.
    var untrustedSigner = handler(new Configuration(url, "metadata", "server-rsa", List.of(cert(SERVER, "tls")), true, Optional.empty()));
    assertThrows(SoapException.class, () -> untrustedSigner.getTcToken(requestData(), "https://sp.example/refresh"));
    // Expecting the "metadata" certificate on response signatures makes verification of the
    // server's server-rsa signature fail.
    var otherServerCertificate = handler(new Configuration(url, "sp-rsa", "metadata", List.of(cert(SERVER, "tls")), true,
      Optional.empty()));
    assertThrows(SoapException.class, () -> otherServerCertificate.getTcToken(requestData(), "https://sp.example/refresh"));
    // A pin that is not the server's TLS certificate makes the connection fail.
    var wrongPin = handler(new Configuration(url, "sp-rsa", "server-rsa", List.of(cert(SERVER, "server-ec")), true, Optional.empty()));
    assertThrows(SoapException.class, () -> wrongPin.getTcToken(requestData(), "https://sp.example/refresh"));

    // pinned to the CA, the server certificate's revocation is checked, and it has no revocation information
    var caWithCrl = handler(new Configuration(url, "sp-rsa", "server-rsa", List.of(cert(SERVER, "ca")), true, Optional.empty()));
    assertThrows(SoapException.class, () -> caWithCrl.getTcToken(requestData(), "https://sp.example/refresh"));
    // With the CRL check off, the same CA pin is enough and a session starts.
    var caWithoutCrl = handler(new Configuration(url, "sp-rsa", "server-rsa", List.of(cert(SERVER, "ca")), false, Optional.empty()));
    assertNotNull(caWithoutCrl.getTcToken(requestData(), "https://sp.example/refresh").getSessionIdentifier());
  }

  @Test
  void requestsGoThroughTheProxy() throws Exception
  {
    // Tunnel threads append while the test thread reads, hence a thread-safe list.
    List<String> connects = new CopyOnWriteArrayList<>();
    try (var proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
    {
      // Runs until the try block closes the proxy socket; accept then throws and the thread
      // returns. Each accepted connection is relayed on its own thread.
      Thread acceptor = new Thread(() -> {
        while (!proxy.isClosed())
        {
          try
          {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, connects)).start();
          }
          catch (Exception e)
          {
            return;
          }
        }
      });
      acceptor.start();
      // Only the proxy differs from the default configuration.
      var handler = handler(new Configuration(standIn.getSoapUrl(), "sp-rsa", "server-rsa", List.of(cert(SERVER, "tls")), true,
        Optional.of(new ProxyConfig("127.0.0.1", proxy.getLocalPort(), Optional.empty()))));
      assertEquals("Stand-in eID server 2.4.0", handler.getServerInfo().getServerVersion());
      assertFalse(connects.isEmpty());
      // The HTTPS exchange must appear as a CONNECT to the server's host and port.
      assertTrue(connects.get(0).startsWith("CONNECT 127.0.0.1:"));
    }
  }

  /**
   * A small loopback HTTP proxy: answers a CONNECT and relays the bytes both ways.
   */
  private static void tunnel(Socket client, List<String> connects)
  {
    // try-with-resources closes the client socket on every way the tunnel ends.
    try (client)
    {
      InputStream in = client.getInputStream();
      var header = new ByteArrayOutputStream();
      // Reads one byte at a time so that nothing after the blank line ending the header is
      // consumed; the bytes that follow stay in the stream for the relay.
      while (!header.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
      {
        header.write(in.read());
      }
      String requestLine = header.toString(StandardCharsets.ISO_8859_1).lines().findFirst().orElseThrow();
      connects.add(requestLine);
      String[] target = requestLine.split(" ")[1].split(":");
      try (Socket server = new Socket(target[0], Integer.parseInt(target[1])))
      {
        // The 200 reply is written only after the upstream socket has connected, so a failed
        // connect closes the client without an answer.
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        Thread upstream = new Thread(() -> {
          try
          {
            in.transferTo(server.getOutputStream());
            // Passes the client's end of stream on to the server.
            server.shutdownOutput();
          }
          catch (Exception e)
          {
            // the connection closed
          }
        });
        upstream.start();
        // Server-to-client copying runs on this thread until the server closes; join then waits
        // for the other direction before both sockets are closed.
        server.getInputStream().transferTo(client.getOutputStream());
        upstream.join();
      }
    }
    catch (Exception e)
    {
      // the connection closed
    }
  }
}
