/*
 * Adds eIDAS person attributes to the generated requestor type as plain fields, each with a Lombok
 * getter and setter. A RequestData holds one of these per request, and callers raise only the
 * attributes they want, to REQUIRED or ALLOWED, through the setters.
 */
package de.drariren.panstar.sdk.utils;

import de.bund.bsi.eid240.AttributeRequestType;
import de.bund.bsi.eid240.OperationsRequestorType;

import lombok.Getter;
import lombok.Setter;

/**
 * The attributes a service provider asks for: the eID attributes of {@link OperationsRequestorType} and the eIDAS
 * attributes of natural and legal persons. Every attribute starts as {@link AttributeRequestType#PROHIBITED}.
 */
@Getter
@Setter
public class OperationsRequestorTypeExtension extends OperationsRequestorType {

    private static final long serialVersionUID = 1L;

    private AttributeRequestType sex = AttributeRequestType.PROHIBITED;

    private AttributeRequestType legalName = AttributeRequestType.PROHIBITED;

    private AttributeRequestType legalPersonIdentifier = AttributeRequestType.PROHIBITED;

    private AttributeRequestType legalAddress = AttributeRequestType.PROHIBITED;

    private AttributeRequestType vatRegistration = AttributeRequestType.PROHIBITED;

    private AttributeRequestType taxReference = AttributeRequestType.PROHIBITED;

    private AttributeRequestType businessCodes = AttributeRequestType.PROHIBITED;

    private AttributeRequestType lei = AttributeRequestType.PROHIBITED;

    private AttributeRequestType eori = AttributeRequestType.PROHIBITED;

    private AttributeRequestType seed = AttributeRequestType.PROHIBITED;

    private AttributeRequestType sic = AttributeRequestType.PROHIBITED;

    /**
     * The inherited attributes are set through the superclass setters because field initialisers
     * reach only the fields declared here. An inherited attribute left out of this list keeps the
     * superclass's own default.
     */
    public OperationsRequestorTypeExtension() {
        setDocumentType(AttributeRequestType.PROHIBITED);
        setIssuingState(AttributeRequestType.PROHIBITED);
        setDateOfExpiry(AttributeRequestType.PROHIBITED);
        setGivenNames(AttributeRequestType.PROHIBITED);
        setFamilyNames(AttributeRequestType.PROHIBITED);
        setArtisticName(AttributeRequestType.PROHIBITED);
        setAcademicTitle(AttributeRequestType.PROHIBITED);
        setDateOfBirth(AttributeRequestType.PROHIBITED);
        setPlaceOfBirth(AttributeRequestType.PROHIBITED);
        setNationality(AttributeRequestType.PROHIBITED);
        setBirthName(AttributeRequestType.PROHIBITED);
        setPlaceOfResidence(AttributeRequestType.PROHIBITED);
        setCommunityID(AttributeRequestType.PROHIBITED);
        setResidencePermitI(AttributeRequestType.PROHIBITED);
        setRestrictedID(AttributeRequestType.PROHIBITED);
        // Age and place verification are set to PROHIBITED here too. A request that wants one must
        // raise it and also supply the matching request object, as Example does for age
        // verification.
        setAgeVerification(AttributeRequestType.PROHIBITED);
        setPlaceVerification(AttributeRequestType.PROHIBITED);
    }
}
