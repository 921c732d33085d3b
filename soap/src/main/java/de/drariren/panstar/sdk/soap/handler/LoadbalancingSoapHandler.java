/*
 * Runs eID procedures against several eID servers and keeps each session on the server that
 * started it. The constructor builds one EID port per server returned by the chooser. getTcToken
 * asks the chooser for the next server, calls useID there and, on an OK result, caches that
 * server's configuration under the session id. getResult looks that configuration up again, so it
 * only works for sessions started through this handler whose entry has not expired. It also keeps
 * a per-session request counter that grows with each "no result yet" answer.
 */
package de.drariren.panstar.sdk.soap.handler;

import brave.Tracing;

import de.bund.bsi.eid240.EID;
import de.bund.bsi.eid240.GetResultRequest;
import de.bund.bsi.eid240.GetResultResponse;
import de.bund.bsi.eid240.GetServerInfoRequest;
import de.bund.bsi.eid240.GetServerInfoResponse;
import de.bund.bsi.eid240.SessionType;
import de.bund.bsi.eid240.UseIDRequest;
import de.bund.bsi.eid240.UseIDResponse;
import de.drariren.panstar.sdk.soap.configuration.LoadbalancingSoapConfiguration;
import de.drariren.panstar.sdk.soap.configuration.SoapConfiguration;
import de.drariren.panstar.sdk.soap.exception.GetResultException;
import de.drariren.panstar.sdk.soap.exception.NoResultYetException;
import de.drariren.panstar.sdk.soap.exception.SoapException;
import de.drariren.panstar.sdk.tctoken.TCTokenType;
import de.drariren.panstar.sdk.utils.RequestData;
import de.drariren.panstar.sdk.utils.constant.ResultMajor;
import de.drariren.panstar.sdk.utils.constant.ResultMinor;
import de.drariren.panstar.sdk.utils.exception.InvalidInputException;
import de.drariren.panstar.sdk.utils.loadbalancing.ServerChooser;
import de.drariren.panstar.sdk.utils.loadbalancing.ServerNotFoundException;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.Factory;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;
import javax.cache.expiry.ExpiryPolicy;

import org.apache.commons.lang3.StringUtils;

public class LoadbalancingSoapHandler extends AbstractSoapHandler
{

  public static final String SESSION_CONFIG_CACHE_NAME = "sessionConfigCache";

  public static final String RETRY_COUNTER_CACHE_NAME = "retryCounterCache";

  /**
   * Stores the number of retries performed when asking for a session result for each sessionId
   */
  private final Cache<String, Integer> retryCounterCache;

  /**
   * Stores the soap configuration correlating to a sessionId
   */
  private final Cache<String, LoadbalancingSoapConfiguration> sessionConfigCache;

  /**
   * Filled once in the constructor and only read afterwards. A configuration that getServers did
   * not return at construction has no entry, and lookups rely on the configuration's equals and
   * hashCode.
   */
  private final Map<SoapConfiguration, EID> eIDPortMap = new HashMap<>();

  /**
   * getServers defines which servers get a port; getNextServer picks the server for each new
   * session.
   */
  ServerChooser<LoadbalancingSoapConfiguration> serverChooser;

  public LoadbalancingSoapHandler(ServerChooser<LoadbalancingSoapConfiguration> serverChooser, @Nullable Tracing tracing,
    @Nullable Cache<String, Integer> retryCounterCache,
    @Nullable Cache<String, LoadbalancingSoapConfiguration> sessionConfigCache) throws SoapException
  {
    // Without a supplied cache, one is created in the default JCache provider's manager.
    // createCache throws if a cache with this name already exists there, for example when a second
    // handler is built this way.
    if (sessionConfigCache == null)
    {
      CacheManager cacheManager = Caching.getCachingProvider().getCacheManager();
      MutableConfiguration<String, LoadbalancingSoapConfiguration> sessionConfigCacheConfiguration = new MutableConfiguration<>();
      // With store-by-reference, get returns the stored configuration objects themselves rather
      // than copies.
      sessionConfigCacheConfiguration.setStoreByValue(false);
      sessionConfigCacheConfiguration.setTypes(String.class, LoadbalancingSoapConfiguration.class);
      // Entries expire ten minutes after creation, and updates do not extend that. A result
      // fetched after that time can no longer be mapped to its server.
      sessionConfigCacheConfiguration.setExpiryPolicyFactory((Factory<ExpiryPolicy> & Serializable)() -> new CreatedExpiryPolicy(Duration.TEN_MINUTES));
      this.sessionConfigCache = cacheManager.createCache(SESSION_CONFIG_CACHE_NAME, sessionConfigCacheConfiguration);
    }
    else
    {
      this.sessionConfigCache = sessionConfigCache;
    }

    if (retryCounterCache == null)
    {
      CacheManager cacheManager = Caching.getCachingProvider().getCacheManager();
      MutableConfiguration<String, Integer> retryCounterCacheConfiguration = new MutableConfiguration<>();
      retryCounterCacheConfiguration.setStoreByValue(false);
      retryCounterCacheConfiguration.setTypes(String.class, Integer.class);
      retryCounterCacheConfiguration.setExpiryPolicyFactory((Factory<ExpiryPolicy> & Serializable)() -> new CreatedExpiryPolicy(Duration.TEN_MINUTES));
      this.retryCounterCache = cacheManager.createCache(RETRY_COUNTER_CACHE_NAME, retryCounterCacheConfiguration);
    }
    else
    {
      this.retryCounterCache = retryCounterCache;
    }

    this.serverChooser = serverChooser;
    // Every port is built here, before any request is made. An exception while building any one of
    // them aborts construction.
    for (var soapConfiguration : serverChooser.getServers())
    {
      eIDPortMap.put(soapConfiguration, new WebServiceWrapper(soapConfiguration, tracing).getEidPort());
    }
  }

  @Override
  public TcTokenWrapper getTcToken(RequestData requestData, String refreshUrl) throws SoapException, InvalidInputException, ServerNotFoundException
  {
    // Passing null means a communication failure is thrown as SoapException instead of producing
    // an error token.
    return getTcToken(requestData, refreshUrl, null);
  }

  @Override
  public TcTokenWrapper getTcToken(RequestData requestData, String refreshUrl, @Nullable String communicationErrorAddress)
    throws SoapException, InvalidInputException, ServerNotFoundException
  {
    if (refreshUrl == null)
    {
      throw new InvalidInputException("Refresh URL may not be null.");
    }

    var useIDRequest = new UseIDRequest();
    if (requestData != null)
    {
      buildUseIDRequest(requestData, useIDRequest);
    }

    UseIDResponse useIDResponse;
    // The server is chosen outside the try block, so a ServerNotFoundException reaches the caller
    // and is never turned into an error token.
    LoadbalancingSoapConfiguration soapConfiguration = getSoapConfiguration();
    try
    {
      // The configuration is cached only for an OK result. Its key is the session id decoded as
      // UTF-8, the same string that getResult later receives.
      useIDResponse = getEidPortFromMap(soapConfiguration).useID(useIDRequest);

      if (ResultMajor.OK.getUri().equals(useIDResponse.getResult().getResultMajor()))
      {
        sessionConfigCache.put(new String(useIDResponse.getSession().getID(), StandardCharsets.UTF_8), soapConfiguration);
      }
    }
    catch (Exception e)
    {
      // Any exception inside the try lands here, including a SoapException for a missing port or a
      // failure while caching. If an error address was given, the caller gets a token holding only
      // that address and a null session id; otherwise a SoapException is thrown.
      if (communicationErrorAddress == null)
      {
        throw new SoapException("There was an error communicating with the eID server", e);
      }
      return new TcTokenWrapper(buildTcToken(communicationErrorAddress), null);
    }

    // This check sits outside the try block, so a non-OK result always throws, even when an error
    // address was given.
    if (!ResultMajor.OK.getUri().equals(useIDResponse.getResult().getResultMajor()))
    {
      throw new SoapException("The result from the eID-Server was not ok.", useIDResponse.getResult());
    }
    TCTokenType tcTokenType = buildTcToken(refreshUrl, communicationErrorAddress, useIDResponse);
    // This session id string is the key in both caches and must be passed unchanged to getResult.
    return new TcTokenWrapper(tcTokenType, new String(useIDResponse.getSession().getID(), StandardCharsets.UTF_8));
  }

  private LoadbalancingSoapConfiguration getSoapConfiguration() throws ServerNotFoundException
  {
    return this.serverChooser.getNextServer();
  }

  @Override
  public GetResultResponse getResult(String sessionID) throws InvalidInputException, SoapException, NoResultYetException, GetResultException
  {
    if (StringUtils.isEmpty(sessionID))
    {
      throw new InvalidInputException("Session ID must not be null or empty.");
    }

    // The first request for a session sends 1, and each later request sends one more than the
    // stored value. For example, after two "no result yet" answers the stored value is 2 and the
    // next request sends 3.
    int retryCounter = Optional.ofNullable(retryCounterCache.get(sessionID)).orElse(0);
    retryCounter += 1;

    GetResultRequest request = new GetResultRequest();
    SessionType session = new SessionType();
    session.setID(sessionID.getBytes(StandardCharsets.UTF_8));
    request.setSession(session);
    request.setRequestCounter(retryCounter);

    // A session this handler did not start, or whose entry has expired, fails here before any
    // server is contacted.
    LoadbalancingSoapConfiguration soapConfiguration = Optional.ofNullable(sessionConfigCache.get(sessionID))
      .orElseThrow(() -> new SoapException("Could not find SOAP config corresponding to session id " + sessionID));

    GetResultResponse response = getEidPortFromMap(soapConfiguration).getResult(request);

    // Only a "no result yet" answer keeps the counter. Success and every other failure remove it,
    // so a later call for the same session starts again at 1.
    if (ResultMajor.OK.getUri().equals(response.getResult().getResultMajor()))
    {
      retryCounterCache.remove(sessionID);
      return response;
    }

    if (ResultMinor.GETRESULT_NO_RESULT_YET.getUri().equals(response.getResult().getResultMinor()))
    {
      retryCounterCache.put(sessionID, retryCounter);
      throw new NoResultYetException("No result yet for session " + sessionID);
    }
    retryCounterCache.remove(sessionID);
    throw new GetResultException(response.getResult());
  }

  /**
   * Queries the given server directly, without going through the chooser. The configuration must
   * be one of those registered at construction.
   */
  public GetServerInfoResponse getServerInfo(final LoadbalancingSoapConfiguration soapConfiguration) throws SoapException
  {
    return getEidPortFromMap(soapConfiguration).getServerInfo(new GetServerInfoRequest());
  }

  /**
   * A configuration with no port produces a SoapException that names its configuration identifier.
   */
  private EID getEidPortFromMap(final LoadbalancingSoapConfiguration soapConfiguration) throws SoapException
  {
    return Optional.ofNullable(eIDPortMap.get(soapConfiguration))
      .orElseThrow(() -> new SoapException(
        "The configuration for the server with the id %s is not present in this LoadbalancingServerHandler.".formatted(soapConfiguration.getConfigurationIdentifier())));
  }

}
