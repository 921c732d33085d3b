/*
 * Replacement for the OpenSAML 4.1 class of this name, which OpenSAML 4.0.1 lacks (see README, stubs/).
 */
package org.opensaml.xmlsec.agreement;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The parameters of one key agreement.
 */
public class KeyAgreementParameters extends ArrayList<KeyAgreementParameter>
{

  private static final long serialVersionUID = 1L;

  public KeyAgreementParameters(Collection<KeyAgreementParameter> parameters)
  {
    super(parameters);
  }

  /**
   * @return the first parameter of the given type, or null if there is none
   */
  public <T extends KeyAgreementParameter> T get(Class<T> type)
  {
    return stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
  }
}
