/*
 * Mutable bean with one AttributeResponseType slot for each of the ten legal-person attributes,
 * mirroring the value fields of EidasLegalPersonData. Each slot is null until its setter runs, and
 * the getters return whatever was last set. Unlike EidasNaturalPersonOperationsResponderType, it
 * extends no library type, so it inherits no fields of its own.
 */
package de.drariren.panstar.sdk.saml.response;

import de.bund.bsi.eid240.AttributeResponseType;

/**
 * Has no constructor of its own, so the implicit no-argument constructor leaves every field null;
 * callers fill only the attributes they need.
 */
public class EidasLegalPersonOperationsResponderType
{

    /**
     * The field names match EidasLegalPersonData one to one, which lets code pair each requested
     * attribute with its result value by name.
     */
    private AttributeResponseType name;

    private AttributeResponseType personIdentifier;

    private AttributeResponseType address;

    private AttributeResponseType vatRegistration;

    private AttributeResponseType taxReference;

    private AttributeResponseType businessCodes;

    private AttributeResponseType legalEntityIdentifier;

    private AttributeResponseType economicOperatorRegistrationAndIdentification;

    private AttributeResponseType systemForExchangeOfExciseData;

    private AttributeResponseType standardIndustrialClassification;

    /**
     * Returns null for any attribute whose setter was never called, so readers must treat null as
     * "not set".
     */
    public AttributeResponseType getName()
    {
        return name;
    }

    /**
     * Setters replace the previous value without any check; passing null clears the slot again.
     */
    public void setName(AttributeResponseType name)
    {
        this.name = name;
    }

    public AttributeResponseType getPersonIdentifier()
    {
        return personIdentifier;
    }

    public void setPersonIdentifier(AttributeResponseType personIdentifier)
    {
        this.personIdentifier = personIdentifier;
    }

    /**
     * The address slot holds an AttributeResponseType like all the others, whereas
     * EidasLegalPersonData keeps the address itself as a GeneralPlaceType.
     */
    public AttributeResponseType getAddress()
    {
        return address;
    }

    public void setAddress(AttributeResponseType address)
    {
        this.address = address;
    }

    public AttributeResponseType getVatRegistration()
    {
        return vatRegistration;
    }

    public void setVatRegistration(AttributeResponseType vatRegistration)
    {
        this.vatRegistration = vatRegistration;
    }

    public AttributeResponseType getTaxReference()
    {
        return taxReference;
    }

    public void setTaxReference(AttributeResponseType taxReference)
    {
        this.taxReference = taxReference;
    }

    public AttributeResponseType getBusinessCodes()
    {
        return businessCodes;
    }

    public void setBusinessCodes(AttributeResponseType businessCodes)
    {
        this.businessCodes = businessCodes;
    }

    public AttributeResponseType getLegalEntityIdentifier()
    {
        return legalEntityIdentifier;
    }

    public void setLegalEntityIdentifier(AttributeResponseType legalEntityIdentifier)
    {
        this.legalEntityIdentifier = legalEntityIdentifier;
    }

    public AttributeResponseType getEconomicOperatorRegistrationAndIdentification()
    {
        return economicOperatorRegistrationAndIdentification;
    }

    /**
     * The parameter list is wrapped only because of its length; it behaves exactly like the other
     * setters.
     */
    public void setEconomicOperatorRegistrationAndIdentification(
            AttributeResponseType economicOperatorRegistrationAndIdentification)
    {
        this.economicOperatorRegistrationAndIdentification = economicOperatorRegistrationAndIdentification;
    }

    public AttributeResponseType getSystemForExchangeOfExciseData()
    {
        return systemForExchangeOfExciseData;
    }

    public void setSystemForExchangeOfExciseData(AttributeResponseType systemForExchangeOfExciseData)
    {
        this.systemForExchangeOfExciseData = systemForExchangeOfExciseData;
    }

    public AttributeResponseType getStandardIndustrialClassification()
    {
        return standardIndustrialClassification;
    }

    /**
     * Last of the ten setters; adding an attribute means adding a field, getter and setter here
     * and a matching value in EidasLegalPersonData.
     */
    public void setStandardIndustrialClassification(AttributeResponseType standardIndustrialClassification)
    {
        this.standardIndustrialClassification = standardIndustrialClassification;
    }
}
