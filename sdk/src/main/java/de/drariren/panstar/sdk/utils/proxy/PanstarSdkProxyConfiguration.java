package de.drariren.panstar.sdk.utils.proxy;

import javax.annotation.Nullable;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Applies a {@link ProxyConfig} to the HTTP clients of the SDK.
 */
public final class PanstarSdkProxyConfiguration
{

  private PanstarSdkProxyConfiguration()
  {
  }

  /**
   * Sends the requests of the built client through the given proxy, with its credentials if it has any.
   *
   * @param builder the builder of the client
   * @param proxyConfig the proxy; without one the builder is returned unchanged
   * @return the given builder
   */
  public static HttpClientBuilder updateApacheHttpClient(HttpClientBuilder builder, @Nullable ProxyConfig proxyConfig)
  {
    if (proxyConfig == null)
    {
      return builder;
    }
    builder.setProxy(new HttpHost(proxyConfig.proxyHost(), proxyConfig.proxyPort()));
    proxyConfig.credentials().ifPresent(credentials -> {
      var credentialsProvider = new BasicCredentialsProvider();
      credentialsProvider.setCredentials(new AuthScope(proxyConfig.proxyHost(), proxyConfig.proxyPort()),
                                         new UsernamePasswordCredentials(credentials.username(), credentials.password()));
      builder.setDefaultCredentialsProvider(credentialsProvider);
    });
    return builder;
  }
}
