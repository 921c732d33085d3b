package de.drariren.panstar.sdk.soap.handler;

import de.bund.bsi.eid240.GetResultResponse;
import de.bund.bsi.eid240.UseIDRequest;
import de.bund.bsi.eid240.UseIDResponse;
import de.drariren.panstar.sdk.soap.exception.GetResultException;
import de.drariren.panstar.sdk.soap.exception.NoResultYetException;
import de.drariren.panstar.sdk.soap.exception.SoapException;
import de.drariren.panstar.sdk.tctoken.TCTokenType;
import de.drariren.panstar.sdk.utils.RequestData;
import de.drariren.panstar.sdk.utils.exception.InvalidInputException;
import de.drariren.panstar.sdk.utils.loadbalancing.ServerNotFoundException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Shared request and token building for the single-server and the load-balancing handler.
 */
public abstract class AbstractSoapHandler
{

  /**
   * Builds the fallback token used when the eID server could not be reached: it carries only the
   * error address, with no server address, PSK or session parameter.
   */
  protected static TCTokenType buildTcToken(String communicationErrorAddress)
  {
    var tcTokenType = new TCTokenType();
    tcTokenType.setCommunicationErrorAddress(communicationErrorAddress);
    return tcTokenType;
  }

  /**
   * The session identifier and PSK come from the PSK element of the response, while the refresh
   * and error URLs get the separate session ID from the Session element.
   */
  protected static TCTokenType buildTcToken(String refreshUrl, String communicationErrorAddress, UseIDResponse useIDResponse)
  {
    var tcTokenType = new TCTokenType();
    tcTokenType.setServerAddress(useIDResponse.getECardServerAddress());
    // Names TLS with pre-shared keys (RFC 4279), which matches the PSK placed into the path
    // security parameters below.
    tcTokenType.setPathSecurityProtocol("urn:ietf:rfc:4279");
    tcTokenType.setBinding("urn:liberty:paos:2006-08");
    tcTokenType.setSessionIdentifier(useIDResponse.getPSK().getID());
    var pathSecurityParameters = new TCTokenType.PathSecurityParameters();
    pathSecurityParameters.setPSK(useIDResponse.getPSK().getKey());
    tcTokenType.setPathSecurityParameters(pathSecurityParameters);
    tcTokenType.setRefreshAddress(extendUrl(refreshUrl, useIDResponse.getSession().getID()));

    // The error address is optional; when given, it gets the same sessionId parameter as the
    // refresh address.
    if (communicationErrorAddress != null)
    {
      tcTokenType.setCommunicationErrorAddress(extendUrl(communicationErrorAddress, useIDResponse.getSession().getID()));
    }
    return tcTokenType;
  }

  /**
   * Copies every request field as is, including null ones, so an empty RequestData yields a
   * request with no fields set.
   */
  protected static void buildUseIDRequest(RequestData requestData, UseIDRequest useIDRequest)
  {
    useIDRequest.setUseOperations(requestData.getUseOperations());
    useIDRequest.setAgeVerificationRequest(requestData.getAgeVerificationRequest());
    useIDRequest.setPlaceVerificationRequest(requestData.getPlaceVerificationRequest());
    useIDRequest.setLevelOfAssuranceRequest(requestData.getLevelOfAssuranceRequest());
    useIDRequest.setTransactionAttestationRequest(requestData.getTransactionAttestationRequest());
    useIDRequest.setTransactionInfo(requestData.getTransactionInfo());
    useIDRequest.setEIDTypeRequest(requestData.getEidTypeRequest());
  }

  /**
   * Appends the session ID as a query parameter, choosing the separator from whether a query
   * already exists. For a session ID "abc", "/refresh" becomes "/refresh?sessionId=abc" and
   * "/refresh?x=1" becomes "/refresh?x=1&sessionId=abc".
   */
  protected static String extendUrl(String refreshUrl, byte[] sessionId)
  {
    Objects.requireNonNull(refreshUrl, "URL must not be null");

    // The raw ID bytes are read as UTF-8 text and then form-encoded, so a space becomes "+" and
    // reserved characters become percent escapes.
    String sessionIdentifier = URLEncoder.encode(new String(sessionId, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    if (refreshUrl.contains("?"))
    {
      return refreshUrl + "&sessionId=" + sessionIdentifier;
    }
    return refreshUrl + "?sessionId=" + sessionIdentifier;
  }

  /**
   * Starts an eID procedure with the specified parameter and returns the TCToken as well as the Session Id.
   *
   * @param requestData Contains data that is used as parameter for the eID instance. May be null.
   * @param refreshUrl must NOT be null. This is the URL the refresh address of the apps will point to. This function
   *                     will extend the URL with a sessionId parameter containing the URL-encoded session id.
   * @return TCToken
   * @throws InvalidInputException if the refresh URL is null
   * @throws de.drariren.panstar.sdk.utils.loadbalancing.ServerNotFoundException If no server can be chosen to handle this request
   */
  public abstract TcTokenWrapper getTcToken(RequestData requestData, String refreshUrl)
    throws SoapException, InvalidInputException, ServerNotFoundException;

  /**
   * Starts an eID procedure with the specified parameter and returns the TCToken as well as the Session Id.
   *
   * @param requestData Contains data that is used as parameter for the eID instance. May be null.
   * @param refreshUrl the URL the refresh address of the apps will point to.<br>
   *                     <p>
   *                     <b>IMPORTANT:</b> This function will <b>extend the URL</b> with a sessionId parameter containing
   *                     the URL-encoded session id.
   * @param communicationErrorAddress the url called in case of a communication error with the eID server
   * @return TCToken
   * @throws InvalidInputException if the refresh URL is null
   * @throws de.drariren.panstar.sdk.utils.loadbalancing.ServerNotFoundException If no server can be chosen to handle this request
   */
  public abstract TcTokenWrapper getTcToken(RequestData requestData, String refreshUrl, @Nullable String communicationErrorAddress)
    throws SoapException, InvalidInputException, ServerNotFoundException;

  /**
   * Asks the eID-Service for the result connected to the session identified by the given session Id.
   *
   * @param sessionID the sessionId uniquely identifying a session.
   * @return the GetResultResponse containing the result
   */
  public abstract GetResultResponse getResult(String sessionID)
    throws InvalidInputException, SoapException, NoResultYetException, GetResultException;

}
