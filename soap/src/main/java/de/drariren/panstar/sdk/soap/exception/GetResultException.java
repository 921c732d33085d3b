package de.drariren.panstar.sdk.soap.exception;

import oasis.names.tc.dss._1_0.core.schema.Result;

/**
 * <p>
 * The exception that is thrown if the Method
 * {@link de.drariren.panstar.sdk.soap.handler.SoapHandler#getResult(String) SoapHandler.getResult()} returns with a
 * {@link Result} other than 'ok'.
 * </p>
 **/
public class GetResultException extends Exception
{

  /**
   * Fixed serial version for this Exception subclass.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Kept so callers can inspect the major and minor result the eID server returned.
   */
  private final Result result;

  /**
   * <p>
   * Construct the exception. Save the resulting result.
   * </p>
   * 
   * @param pResult
   *          the result
   */
  public GetResultException(Result pResult)
  {
    result = pResult;
  }

  /**
   * <p>
   * Returns the result of a soap exchange.
   * </p>
   * 
   * @return eID-Server result of the authentication request
   */
  public Result getResult()
  {
    return result;
  }
}
