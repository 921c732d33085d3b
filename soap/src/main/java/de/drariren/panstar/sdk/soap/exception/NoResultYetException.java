package de.drariren.panstar.sdk.soap.exception;

/**
 * <p>
 * The exception that is thrown if the Method SoapHandler.getResult returns a result "no_result_yet".
 * </p>
 * 
 * @see de.drariren.panstar.sdk.soap.handler.SoapHandler#getResult(String)
 **/
public class NoResultYetException extends Exception
{

  /**
   * Fixed serial version for this Exception subclass.
   */
  private static final long serialVersionUID = 1L;

  /**
   * <p>
   * Construct the exception.
   * </p>
   * 
   * @param pMessage
   *          error description
   */
  public NoResultYetException(String pMessage)
  {
    // The message carries the session id so the caller can retry getResult for it.
    super(pMessage);
  }
}
