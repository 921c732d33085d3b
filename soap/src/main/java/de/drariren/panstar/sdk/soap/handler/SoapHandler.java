/*
 * Runs eID procedures against a single eID server. The configuration is validated and wrapped in a
 * WebServiceWrapper at construction or update, while the EID port itself is created on the first
 * call that needs it and then reused. getTcToken calls useID and turns the response into a TC
 * token plus a session id. getResult polls for a session's result and keeps a per-session request
 * counter in a cache.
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
import de.drariren.panstar.sdk.soap.configuration.SoapConfiguration;
import de.drariren.panstar.sdk.soap.configuration.SoapConfigurationHelper;
import de.drariren.panstar.sdk.soap.exception.GetResultException;
import de.drariren.panstar.sdk.soap.exception.NoResultYetException;
import de.drariren.panstar.sdk.soap.exception.SoapException;
import de.drariren.panstar.sdk.tctoken.TCTokenType;
import de.drariren.panstar.sdk.utils.RequestData;
import de.drariren.panstar.sdk.utils.constant.ResultMajor;
import de.drariren.panstar.sdk.utils.constant.ResultMinor;
import de.drariren.panstar.sdk.utils.exception.InvalidInputException;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;

import org.apache.commons.lang3.StringUtils;

public class SoapHandler extends AbstractSoapHandler
{

  /**
   * Name of the cache created when none is supplied. The default provider's manager throws if a
   * cache with this name already exists in it.
   */
  public static final String RETRY_COUNTER_CACHE = "retryCounterCache";

  private WebServiceWrapper webServiceWrapper;

  private final Cache<String, Integer> retryCounterCache;

  /**
   * Null until first use and after each updateConfiguration. Each request method fills it from the
   * current wrapper when it is null.
   */
  private EID eidPort;

  public SoapHandler(SoapConfiguration config) throws InvalidInputException
  {
    this(config, null, null);
  }

  public SoapHandler(SoapConfiguration config, @Nullable Tracing tracing) throws InvalidInputException
  {
    this(config, tracing, null);
  }

  public SoapHandler(SoapConfiguration config, Tracing tracing, @Nullable Cache<String, Integer> retryCounterCache) throws InvalidInputException
  {
    // Unlike the load-balancing handler, this cache keeps the default store-by-value setting.
    // Entries expire ten minutes after creation.
    if (retryCounterCache == null)
    {
      CacheManager cacheManager = Caching.getCachingProvider().getCacheManager();
      MutableConfiguration<String, Integer> cacheConfiguration = new MutableConfiguration<>();
      cacheConfiguration.setTypes(String.class, Integer.class);
      cacheConfiguration.setExpiryPolicyFactory(CreatedExpiryPolicy.factoryOf(Duration.TEN_MINUTES));
      retryCounterCache = cacheManager.createCache(RETRY_COUNTER_CACHE, cacheConfiguration);
    }
    this.retryCounterCache = retryCounterCache;
    updateConfiguration(config, tracing);
  }

  /**
   * The new configuration is checked before anything is replaced, so an invalid one leaves the
   * previous wrapper and port in effect. Clearing the port makes the next call build a new one
   * from the new wrapper.
   */
  public final void updateConfiguration(SoapConfiguration newConfig, @Nullable Tracing tracing) throws InvalidInputException
  {
    SoapConfigurationHelper.checkConfiguration(newConfig);
    webServiceWrapper = new WebServiceWrapper(newConfig, tracing);
    eidPort = null;
  }

  @Override
  public TcTokenWrapper getTcToken(RequestData requestData, String refreshUrl) throws SoapException, InvalidInputException
  {
    return getTcToken(requestData, refreshUrl, null);
  }

  @Override
  public TcTokenWrapper getTcToken(RequestData requestData, String refreshUrl, @Nullable String communicationErrorAddress) throws SoapException, InvalidInputException
  {
    if (refreshUrl == null)
    {
      throw new InvalidInputException("Refresh URL may not be null.");
    }

    UseIDRequest useIDRequest = new UseIDRequest();
    if (requestData != null)
    {
      buildUseIDRequest(requestData, useIDRequest);
    }

    UseIDResponse useIDResponse;
    // The port is created outside the try block, so a failure while creating it is not turned into
    // an error token, even when an error address was given.
    if (eidPort == null)
    {
      eidPort = webServiceWrapper.getEidPort();
    }
    try
    {
      useIDResponse = eidPort.useID(useIDRequest);
    }
    catch (Exception e)
    {
      // Only failures of the useID call itself reach this point. With an error address, the caller
      // gets a token carrying just that address and a null session id.
      if (communicationErrorAddress == null)
      {
        throw new SoapException("There was an error communicating with the eID server", e);
      }
      return new TcTokenWrapper(buildTcToken(communicationErrorAddress), null);
    }

    // A non-OK result always throws, even when an error address was given.
    if (!ResultMajor.OK.getUri().equals(useIDResponse.getResult().getResultMajor()))
    {
      throw new SoapException("The result from the eID-Server was not ok.", useIDResponse.getResult());
    }
    var tcTokenType = buildTcToken(refreshUrl, communicationErrorAddress, useIDResponse);
    return new TcTokenWrapper(tcTokenType, new String(useIDResponse.getSession().getID(), StandardCharsets.UTF_8));
  }

  @Override
  public GetResultResponse getResult(String sessionID) throws InvalidInputException, SoapException, NoResultYetException, GetResultException
  {
    if (StringUtils.isEmpty(sessionID))
    {
      throw new InvalidInputException("Session ID must not be null or empty.");
    }

    // The first poll for a session sends 1. Each "no result yet" answer stores the value that was
    // sent, so the next poll sends one more: 1, 2, 3.
    int retryCounter = Optional.ofNullable(retryCounterCache.get(sessionID)).orElse(0);
    retryCounter += 1;

    GetResultRequest request = new GetResultRequest();
    SessionType session = new SessionType();
    session.setID(sessionID.getBytes(StandardCharsets.UTF_8));
    request.setSession(session);
    request.setRequestCounter(retryCounter);

    if (eidPort == null)
    {
      eidPort = webServiceWrapper.getEidPort();
    }
    GetResultResponse response = eidPort.getResult(request);
    if (ResultMajor.OK.getUri().equals(response.getResult().getResultMajor()))
    {
      retryCounterCache.remove(sessionID);
      return response;
    }
    // Only a "no result yet" answer keeps the counter; success and all other errors remove it.
    if (ResultMinor.GETRESULT_NO_RESULT_YET.getUri().equals(response.getResult().getResultMinor()))
    {
      retryCounterCache.put(sessionID, retryCounter);
      throw new NoResultYetException("No result yet for session " + sessionID);
    }
    retryCounterCache.remove(sessionID);
    throw new GetResultException(response.getResult());
  }

  /**
   * Uses the same lazily created port as the other calls, so it also reflects the latest
   * updateConfiguration.
   */
  public GetServerInfoResponse getServerInfo() throws SoapException
  {
    if (eidPort == null)
    {
      eidPort = webServiceWrapper.getEidPort();
    }
    return eidPort.getServerInfo(new GetServerInfoRequest());
  }

  /**
   * Has no effect.
   *
   * @deprecated Use the constructor
   *               {@link SoapHandler#SoapHandler(de.drariren.panstar.sdk.soap.configuration.SoapConfiguration, brave.Tracing, Cache)}
   *               and configure the cache to only store entries temporarily.
   * @param limit ignored
   */
  @Deprecated(forRemoval = true)
  public void clearOldSessions(Instant limit)
  {
    // Intentionally empty
  }

}
