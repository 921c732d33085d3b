/*
 * Pairs a TC token with a session identifier, both fixed at construction, and can render the token
 * as an XML string through XmlUtils.
 */
package de.drariren.panstar.sdk.soap.handler;

import de.drariren.panstar.sdk.tctoken.TCTokenType;
import de.drariren.panstar.sdk.utils.exception.XmlException;
import de.drariren.panstar.sdk.utils.xml.XmlUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcTokenWrapper
{

  private static final Logger LOG = LoggerFactory.getLogger(TcTokenWrapper.class);

  private final TCTokenType tcToken;

  private final String sessionIdentifier;

  /**
   * Package-private, so code outside this package can receive wrappers but cannot create them.
   */
  TcTokenWrapper(TCTokenType tcToken, String sessionIdentifier)
  {
    this.tcToken = tcToken;
    this.sessionIdentifier = sessionIdentifier;
  }

  public TCTokenType getTcToken()
  {
    return tcToken;
  }

  public String getTcTokenAsString()
  {
    try
    {
      return XmlUtils.marshal(tcToken, true);
    }
    catch (XmlException e)
    {
      LOG.debug("Can not marshall TcTokenType to String", e);
      // Callers get null instead of an exception when marshalling fails, and the cause is logged
      // only at debug level.
      return null;
    }
  }

  public String getSessionIdentifier()
  {
    return sessionIdentifier;
  }

}
