/*
 * Holds ten values describing a legal person. A package-private constructor sets them once and
 * plain getters read them; there are no setters. The address is kept as a structured
 * GeneralPlaceType, while the other nine values are plain strings. Nothing is validated, so any
 * getter may return null.
 */
package de.drariren.panstar.sdk.saml.response;

import de.bund.bsi.eid240.GeneralPlaceType;

public class EidasLegalPersonData
{

    private final String name;

    private final String personIdentifier;

    /**
     * The only structured field; the constructor keeps the caller's reference as is, so the getter
     * hands out that same object.
     */
    private final GeneralPlaceType address;

    private final String vatRegistration;

    private final String taxReference;

    private final String businessCodes;

    private final String legalEntityIdentifier;

    private final String economicOperatorRegistrationAndIdentification;

    private final String systemForExchangeOfExciseData;

    private final String standardIndustrialClassification;

    /**
     * Package-private, so only code in this package can build an instance. Arguments are taken
     * positionally with no null or format checks. Several neighbouring parameters are all String,
     * so swapping two of them still compiles; callers must keep the declared order.
     */
    EidasLegalPersonData(String name, String personIdentifier, GeneralPlaceType address, String vatRegistration,
                         String taxReference,
                         String businessCodes, String legalEntityIdentifier,
                         String economicOperatorRegistrationAndIdentification,
                         String systemForExchangeOfExciseData, String standardIndustrialClassification)
    {
        this.name = name;
        this.personIdentifier = personIdentifier;
        this.address = address;
        this.vatRegistration = vatRegistration;
        this.taxReference = taxReference;
        this.businessCodes = businessCodes;
        this.legalEntityIdentifier = legalEntityIdentifier;
        this.economicOperatorRegistrationAndIdentification = economicOperatorRegistrationAndIdentification;
        this.systemForExchangeOfExciseData = systemForExchangeOfExciseData;
        this.standardIndustrialClassification = standardIndustrialClassification;
    }

    /**
     * Like every getter here, this returns the stored value unchanged and may be null if the
     * constructor received null.
     */
    public String getName()
    {
        return name;
    }

    public String getPersonIdentifier()
    {
        return personIdentifier;
    }

    /**
     * Returns the same GeneralPlaceType instance that was passed to the constructor, not a copy.
     */
    public GeneralPlaceType getAddress()
    {
        return address;
    }

    public String getVatRegistration()
    {
        return vatRegistration;
    }

    public String getTaxReference()
    {
        return taxReference;
    }

    public String getBusinessCodes()
    {
        return businessCodes;
    }

    public String getLegalEntityIdentifier()
    {
        return legalEntityIdentifier;
    }

    public String getEconomicOperatorRegistrationAndIdentification()
    {
        return economicOperatorRegistrationAndIdentification;
    }

    public String getSystemForExchangeOfExciseData()
    {
        return systemForExchangeOfExciseData;
    }

    public String getStandardIndustrialClassification()
    {
        return standardIndustrialClassification;
    }


}
