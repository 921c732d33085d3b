/*
 * Extends the library's personal-data type with a sex field holding a Gender, which stays null
 * until setSex is called.
 */
package de.drariren.panstar.sdk.saml.response;

import de.bund.bsi.eid240.PersonalDataType;

import jakarta.annotation.Nullable;

public class EidasNaturalPersonData extends PersonalDataType
{

    private static final long serialVersionUID = 1L;

    private Gender sex;

    public void setSex(Gender g)
    {
        sex = g;
    }

    @Nullable
    public Gender getSex()
    {
        return sex;
    }

}
