package de.drariren.panstar.sdk.soap.exception;

import oasis.names.tc.dss._1_0.core.schema.Result;

/**
 * <p>
 * The exception that is thrown if the communication with the eID server fails, or the server answers with a result
 * other than 'ok'.
 * </p>
 **/
public class SoapException extends Exception
{

  /**
   * Fixed serial version for this Exception subclass.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The result the eID server answered with, if it answered.
   */
  private final Result result;

  public SoapException(String pMessage)
  {
    this(pMessage, (Result)null);
  }

  public SoapException(String pMessage, Throwable pCause)
  {
    super(pMessage, pCause);
    result = null;
  }

  public SoapException(String pMessage, Result pResult)
  {
    super(pMessage);
    result = pResult;
  }

  /**
   * @return the result of the eID server, or null if it did not answer
   */
  public Result getResult()
  {
    return result;
  }
}
