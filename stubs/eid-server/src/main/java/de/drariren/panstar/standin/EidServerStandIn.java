/*
 * Stand-in eID server (see README, stubs/): a plain replacement of the eID server that the SDK talks to, for the
 * SDK's tests and its example. It listens on this machine's loopback only and answers from what each request
 * carries, with the data of one test person (TestPerson).
 */
package de.drariren.panstar.standin;

import de.drariren.panstar.sdk.saml.SamlInitializer;
import de.drariren.panstar.sdk.utils.constant.SamlError;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.configuration.security.ClientAuthentication;
import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.apache.wss4j.common.crypto.Merlin;

/**
 * The stand-in eID server: its SAML endpoint at /saml and its signed metadata at /metadata over HTTP, and its SOAP
 * endpoint at /eID over TLS that requires the client's certificate, with WS-Security.
 */
public class EidServerStandIn implements Closeable
{

  public static final String ENTITY_ID = "https://eid-server.standin/";

  private static final char[] PASSWORD = "changeit".toCharArray();

  private final KeyStore serverKeys = load("/server.p12");

  private final KeyStore spKeys = load("/sp.p12");

  private final HttpServer httpServer;

  private final int soapPort;

  private final Bus bus = BusFactory.newInstance().createBus();

  private final EndpointImpl soapEndpoint;

  private volatile String lastTraceparent;

  private volatile SamlError samlError;

  private volatile Duration assertionValidity = Duration.ofMinutes(5);

  private volatile String metadataSigningKey = "metadata";

  private volatile String metadataEncryptionKey = "server-rsa";

  private EidServerStandIn(int samlPort, int soapPort) throws Exception
  {
    SamlInitializer.initialize();
    httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", samlPort), 0);
    httpServer.createContext("/saml", new SamlEndpoint(this));
    httpServer.createContext("/metadata", new MetadataEndpoint(this));
    httpServer.start();

    if (soapPort == 0)
    {
      try (var socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
        soapPort = socket.getLocalPort();
      }
    }
    this.soapPort = soapPort;
    var tls = new TLSServerParameters();
    tls.setKeyManagers(keyManagers("tls"));
    var trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagerFactory.init(spKeys);
    tls.setTrustManagers(trustManagerFactory.getTrustManagers());
    var clientAuthentication = new ClientAuthentication();
    clientAuthentication.setRequired(true);
    tls.setClientAuthentication(clientAuthentication);
    new JettyHTTPServerEngineFactory(bus).setTLSServerParametersForPort("127.0.0.1", soapPort, tls);

    // signs answers with the key "server" and trusts the signatures of the known service providers
    KeyStore signatureKeys = KeyStore.getInstance("PKCS12");
    signatureKeys.load(null, PASSWORD);
    signatureKeys.setKeyEntry("server", serverKey("server-rsa"), PASSWORD, new Certificate[] {serverCertificate("server-rsa")});
    for (X509Certificate certificate : spCertificates())
    {
      signatureKeys.setCertificateEntry(certificate.getSubjectX500Principal().getName(), certificate);
    }
    Merlin crypto = new Merlin(new Properties(), EidServerStandIn.class.getClassLoader(), null);
    crypto.setKeyStore(signatureKeys);
    soapEndpoint = new EndpointImpl(bus, new SoapEndpoint(getSoapUrl().replace("/eID", "/paos")));
    soapEndpoint.getProperties()
      .putAll(Map.of("security.signature.crypto", crypto, "security.signature.username", "server",
        "security.signature.password", new String(PASSWORD)));
    soapEndpoint.getInInterceptors().add(new AbstractPhaseInterceptor<Message>(Phase.RECEIVE)
    {
      @Override
      public void handleMessage(Message message)
      {
        @SuppressWarnings("unchecked")
        var headers = (Map<String, List<String>>)message.get(Message.PROTOCOL_HEADERS);
        lastTraceparent = headers.getOrDefault("traceparent", List.of()).stream().findFirst().orElse(null);
      }
    });
    soapEndpoint.publish(getSoapUrl());
  }

  /**
   * Starts the stand-in; port 0 takes a free port.
   */
  public static EidServerStandIn start(int samlPort, int soapPort) throws Exception
  {
    return new EidServerStandIn(samlPort, soapPort);
  }

  /**
   * Starts the stand-in on the ports of the system properties standin.samlPort (8081) and standin.soapPort (8443).
   * With standin.samlError set to the name of a SamlError, every SAML answer fails with that error.
   */
  public static void main(String[] args) throws Exception
  {
    EidServerStandIn standIn = start(Integer.getInteger("standin.samlPort", 8081),
      Integer.getInteger("standin.soapPort", 8443));
    if (System.getProperty("standin.samlError") != null)
    {
      standIn.answerWithError(SamlError.valueOf(System.getProperty("standin.samlError")));
    }
    System.out.println("Stand-in eID server: SAML requests to " + standIn.getSamlUrl() + ", metadata at "
                       + standIn.getMetadataUrl() + ", SOAP requests to " + standIn.getSoapUrl());
    Thread.currentThread().join();
  }

  public String getSamlUrl()
  {
    return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/saml";
  }

  public String getSoapUrl()
  {
    return "https://127.0.0.1:" + soapPort + "/eID";
  }

  /**
   * @return the W3C trace context header of the last SOAP request, or null if it had none
   */
  public String getLastTraceparent()
  {
    return lastTraceparent;
  }

  public String getMetadataUrl()
  {
    return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/metadata";
  }

  /**
   * Signs the metadata with the key of the given alias of server.p12 ("metadata" at first); null leaves it unsigned.
   */
  public void setMetadataSigningKey(String alias)
  {
    this.metadataSigningKey = alias;
  }

  String getMetadataSigningKey()
  {
    return metadataSigningKey;
  }

  /**
   * Names the key of the given alias of server.p12 ("server-rsa" at first) as the encryption key in the metadata.
   */
  public void setMetadataEncryptionKey(String alias)
  {
    this.metadataEncryptionKey = alias;
  }

  String getMetadataEncryptionKey()
  {
    return metadataEncryptionKey;
  }

  /**
   * From now on every SAML answer fails with the given error; null answers successfully again.
   */
  public void answerWithError(SamlError error)
  {
    this.samlError = error;
  }

  SamlError getSamlError()
  {
    return samlError;
  }

  /**
   * How long the assertions of later answers are valid; a negative duration makes them expired.
   */
  public void setAssertionValidity(Duration assertionValidity)
  {
    this.assertionValidity = assertionValidity;
  }

  Duration getAssertionValidity()
  {
    return assertionValidity;
  }

  PrivateKey serverKey(String alias) throws Exception
  {
    return (PrivateKey)serverKeys.getKey(alias, PASSWORD);
  }

  X509Certificate serverCertificate(String alias) throws Exception
  {
    return (X509Certificate)serverKeys.getCertificate(alias);
  }

  /**
   * The certificates of the service providers this server knows.
   */
  List<X509Certificate> spCertificates() throws Exception
  {
    return Collections.list(spKeys.aliases()).stream().map(alias -> {
      try
      {
        return (X509Certificate)spKeys.getCertificate(alias);
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
    }).toList();
  }

  private KeyManager[] keyManagers(String alias) throws Exception
  {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(null, PASSWORD);
    keyStore.setKeyEntry(alias, serverKey(alias), PASSWORD, serverKeys.getCertificateChain(alias));
    var keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(keyStore, PASSWORD);
    return keyManagerFactory.getKeyManagers();
  }

  private static KeyStore load(String resource)
  {
    try (InputStream in = EidServerStandIn.class.getResourceAsStream(resource))
    {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(in, PASSWORD);
      return keyStore;
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot load " + resource, e);
    }
  }

  @Override
  public void close()
  {
    httpServer.stop(0);
    soapEndpoint.stop();
    bus.shutdown(true);
  }
}
