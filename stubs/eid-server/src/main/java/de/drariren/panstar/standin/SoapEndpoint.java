/*
 * Part of the stand-in eID server (see README, stubs/).
 */
package de.drariren.panstar.standin;

import de.bund.bsi.eid240.EID;
import de.bund.bsi.eid240.GetResultRequest;
import de.bund.bsi.eid240.GetResultResponse;
import de.bund.bsi.eid240.GetServerInfoRequest;
import de.bund.bsi.eid240.GetServerInfoResponse;
import de.bund.bsi.eid240.PreSharedKeyType;
import de.bund.bsi.eid240.SessionType;
import de.bund.bsi.eid240.UseIDRequest;
import de.bund.bsi.eid240.UseIDResponse;
import de.drariren.panstar.sdk.utils.constant.IResultMinor;
import de.drariren.panstar.sdk.utils.constant.ResultMajor;
import de.drariren.panstar.sdk.utils.constant.ResultMinor;

import jakarta.jws.WebService;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import oasis.names.tc.dss._1_0.core.schema.InternationalStringType;
import oasis.names.tc.dss._1_0.core.schema.Result;

/**
 * The eID-Server interface: useID starts a session, getResult answers "no result yet" to a session's first query and
 * the test person's data to the next, getServerInfo names this server.
 */
@WebService(serviceName = "eID", portName = "eIDSOAP", targetNamespace = "http://bsi.bund.de/eID/",
  endpointInterface = "de.bund.bsi.eid240.EID", wsdlLocation = "classpath:wsdl/TR-03130eID-Server240.wsdl")
public class SoapEndpoint implements EID
{

  static final String VERSION = "Stand-in eID server 2.4.0";

  private final SecureRandom random = new SecureRandom();

  private final String eCardServerAddress;

  /**
   * The open sessions by session ID.
   */
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();

  /**
   * The useID request of a session and the last request counter it was queried with.
   */
  private static final class Session
  {

    private final UseIDRequest request;

    private int counter;

    private Session(UseIDRequest request)
    {
      this.request = request;
    }
  }

  SoapEndpoint(String eCardServerAddress)
  {
    this.eCardServerAddress = eCardServerAddress;
  }

  @Override
  public UseIDResponse useID(UseIDRequest parameters)
  {
    String sessionId = UUID.randomUUID().toString();
    sessions.put(sessionId, new Session(parameters));
    var response = new UseIDResponse();
    var session = new SessionType();
    session.setID(sessionId.getBytes(StandardCharsets.UTF_8));
    response.setSession(session);
    var psk = new PreSharedKeyType();
    psk.setID(UUID.randomUUID().toString());
    byte[] key = new byte[32];
    // A real eID server uses the pre-shared key for the TLS channel to the client, but here the
    // key is made fresh and not stored, so nothing in this stub ever checks it.
    random.nextBytes(key);
    psk.setKey(key);
    response.setPSK(psk);
    response.setECardServerAddress(eCardServerAddress);
    response.setResult(result(ResultMajor.OK, null, null));
    return response;
  }

  @Override
  public GetResultResponse getResult(GetResultRequest parameters)
  {
    String sessionId = new String(parameters.getSession().getID(), StandardCharsets.UTF_8);
    Session session = sessions.get(sessionId);
    var response = new GetResultResponse();
    if (session == null)
    {
      response.setResult(result(ResultMajor.ERROR, ResultMinor.COMMON_INCORRECT_PARAMETER, "unknown session"));
      return response;
    }
    if (parameters.getRequestCounter() != session.counter + 1)
    {
      response.setResult(result(ResultMajor.ERROR, ResultMinor.COMMON_INCORRECT_PARAMETER, "wrong request counter"));
      return response;
    }
    session.counter = parameters.getRequestCounter();
    // A real eID server answers "no result yet" until the card has been read, whereas this stub
    // gives that answer to the first query of every session whatever has happened meanwhile, and
    // gives the data at the second.
    if (parameters.getRequestCounter() == 1)
    {
      response.setResult(result(ResultMajor.ERROR, ResultMinor.GETRESULT_NO_RESULT_YET, null));
      return response;
    }
    sessions.remove(sessionId);
    TestPerson.fill(response, session.request);
    response.setResult(result(ResultMajor.OK, null, null));
    return response;
  }

  @Override
  public GetServerInfoResponse getServerInfo(GetServerInfoRequest parameters)
  {
    var response = new GetServerInfoResponse();
    response.setServerVersion(VERSION);
    return response;
  }

  private static Result result(ResultMajor major, IResultMinor minor, String message)
  {
    var result = new Result();
    result.setResultMajor(major.getUri());
    if (minor != null)
    {
      result.setResultMinor(minor.getUri());
    }
    if (message != null)
    {
      var text = new InternationalStringType();
      text.setLang("en");
      text.setValue(message);
      result.setResultMessage(text);
    }
    return result;
  }
}
