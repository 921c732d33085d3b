/*
 * Extends the library's operations-responder type with one extra AttributeResponseType for sex,
 * which stays null until set; all inherited fields are kept.
 */
package de.drariren.panstar.sdk.saml.response;

import de.bund.bsi.eid240.AttributeResponseType;
import de.bund.bsi.eid240.OperationsResponderType;

public class EidasNaturalPersonOperationsResponderType extends OperationsResponderType
{

    private static final long serialVersionUID = 1L;

    private AttributeResponseType sex;

    public AttributeResponseType getSex()
    {
        return sex;
    }

    public void setSex(AttributeResponseType value)
    {
        sex = value;
    }

}
