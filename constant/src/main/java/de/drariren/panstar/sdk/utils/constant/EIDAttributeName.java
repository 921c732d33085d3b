/*
 * Lists the eID attributes, result items and card functions that a request can name. Each is
 * paired with an XML schema type QName for its value and an access right from ATAccessRights.
 * Data-group reads and writes also get a file identifier and a short file identifier. Callers use
 * getQName to type an XML value, getAccessRights or the two is...Command checks to sort a constant
 * into read or special-function handling, and getFid/getSfi to address the card file. Constants
 * with a null access right answer false to both checks, and constants built with two arguments
 * return null from getFid and getSfi.
 */
package de.drariren.panstar.sdk.utils.constant;

import javax.xml.namespace.QName;

public enum EIDAttributeName {
    /**
     * DocumentValidity and the other constants given a null access right are never classed as read
     * or special-function commands, and their fid and sfi stay null.
     */
    DocumentValidity(new QName(XmlNamespaces.EID_NAMESPACE,
                               "DocumentValidityResultType",
                               XmlNamespaces.EID_NAMESPACE_PREFIX),
                     null),

    /**
     * Every constant built with a file identifier follows one layout: the first fid byte is 0x01
     * and the second equals sfi, as with 0x01 0x01 and sfi 0x01 here, so keep both in step when
     * adding an entry.
     */
    DocumentType(new QName(XmlNamespaces.EID_NAMESPACE,
                           "DocumentType",
                           XmlNamespaces.EID_NAMESPACE_PREFIX),
                 ATAccessRights.READ_DG1,
                 new byte[] {
                             0x01, 0x01
                 },
                 (byte) 0x01),
    IssuingState(new QName(XmlNamespaces.EID_NAMESPACE,
                           Constants.ICAO_COUNTRY_TYPE,
                           XmlNamespaces.EID_NAMESPACE_PREFIX),
                 ATAccessRights.READ_DG2,
                 new byte[] {
                             0x01, 0x02
                 },
                 (byte) 0x02),
    /**
     * Types outside the eID namespace use the XML Schema namespace with prefix xsd, here its
     * built-in date type, while eID types use XmlNamespaces.EID_NAMESPACE with the idp prefix.
     */
    DateOfExpiry(new QName("http://www.w3.org/2001/XMLSchema",
                           "date",
                           "xsd"),
                 ATAccessRights.READ_DG3,
                 new byte[] {
                             0x01, 0x03
                 },
                 (byte) 0x03),
    /**
     * GivenNames, FamilyNames, ArtisticName and many later constants share the same xsd string
     * QName, so a QName alone cannot tell these attributes apart.
     */
    GivenNames(new QName("http://www.w3.org/2001/XMLSchema",
                         Constants.STRING_TYPE,
                         "xsd"),
               ATAccessRights.READ_DG4,
               new byte[] {
                           0x01, 0x04
               },
               (byte) 0x04),
    FamilyNames(new QName("http://www.w3.org/2001/XMLSchema",
                          Constants.STRING_TYPE,
                          "xsd"),
                ATAccessRights.READ_DG5,
                new byte[] {
                            0x01, 0x05
                },
                (byte) 0x05),
    ArtisticName(new QName("http://www.w3.org/2001/XMLSchema",
                           Constants.STRING_TYPE,
                           "xsd"),
                 ATAccessRights.READ_DG6,
                 new byte[] {
                             0x01, 0x06
                 },
                 (byte) 0x06),
    AcademicTitle(new QName("http://www.w3.org/2001/XMLSchema",
                            Constants.STRING_TYPE,
                            "xsd"),
                  ATAccessRights.READ_DG7,
                  new byte[] {
                              0x01, 0x07
                  },
                  (byte) 0x07),
    DateOfBirth(new QName(XmlNamespaces.EID_NAMESPACE,
                          "GeneralDateType",
                          XmlNamespaces.EID_NAMESPACE_PREFIX),
                ATAccessRights.READ_DG8,
                new byte[] {
                            0x01, 0x08
                },
                (byte) 0x08),
    PlaceOfBirth(new QName(XmlNamespaces.EID_NAMESPACE,
                           Constants.GENERAL_PLACE_TYPE,
                           XmlNamespaces.EID_NAMESPACE_PREFIX),
                 ATAccessRights.READ_DG9,
                 new byte[] {
                             0x01, 0x09
                 },
                 (byte) 0x09),
    Nationality(new QName(XmlNamespaces.EID_NAMESPACE,
                          Constants.ICAO_COUNTRY_TYPE,
                          XmlNamespaces.EID_NAMESPACE_PREFIX),
                ATAccessRights.READ_DG10,
                new byte[] {
                            0x01, 0x0a
                },
                (byte) 0x0a),
    BirthName(new QName("http://www.w3.org/2001/XMLSchema",
                        Constants.STRING_TYPE,
                        "xsd"),
              ATAccessRights.READ_DG13,
              new byte[] {
                          0x01, 0x0d
              },
              (byte) 0x0d),
    /**
     * PlaceOfResidence and WRITE_PLACE_OF_RESIDENCE hold the same file identifier 0x01 0x11 and
     * sfi 0x11, so only the access right, which is what isReadCommand sees, separates reading that
     * file from writing it.
     */
    PlaceOfResidence(new QName(XmlNamespaces.EID_NAMESPACE,
                               Constants.GENERAL_PLACE_TYPE,
                               XmlNamespaces.EID_NAMESPACE_PREFIX),
                     ATAccessRights.READ_DG17,
                     new byte[] {
                                 0x01, 0x11
                     },
                     (byte) 0x11),
    CommunityID(new QName(XmlNamespaces.EID_NAMESPACE,
                          "CommunityIDType",
                          XmlNamespaces.EID_NAMESPACE_PREFIX),
                ATAccessRights.READ_DG18,
                new byte[] {
                            0x01, 0x12
                },
                (byte) 0x12),
    ResidencePermitI(new QName("http://www.w3.org/2001/XMLSchema",
                               Constants.STRING_TYPE,
                               "xsd"),
                     ATAccessRights.READ_DG19,
                     new byte[] {
                                 0x01, 0x13
                     },
                     (byte) 0x13),
    /**
     * RestrictedID, AgeVerification and PlaceVerification use the two-argument constructor, so
     * they carry an access right but no fid or sfi.
     */
    RestrictedID(new QName(XmlNamespaces.EID_NAMESPACE,
                           "RestrictedIDType",
                           XmlNamespaces.EID_NAMESPACE_PREFIX),
                 ATAccessRights.RESTRICTED_IDENTIFICATION),
    AgeVerification(new QName(XmlNamespaces.EID_NAMESPACE,
                              "AgeVerificationResultType",
                              XmlNamespaces.EID_NAMESPACE_PREFIX),
                    ATAccessRights.AGE_VERIFICATION),
    PlaceVerification(new QName(XmlNamespaces.EID_NAMESPACE,
                                "PlaceVerificationResultType",
                                XmlNamespaces.EID_NAMESPACE_PREFIX),
                      ATAccessRights.MUNICIPALITY_ID_VERIFICATION),
    TransactionAttestation(new QName(XmlNamespaces.EID_NAMESPACE,
                                     "TransactionAttestationResponseType",
                                     XmlNamespaces.EID_NAMESPACE_PREFIX),
                           null),
    LevelOfAssurance(new QName(XmlNamespaces.EID_NAMESPACE,
                               "LevelOfAssuranceType",
                               XmlNamespaces.EID_NAMESPACE_PREFIX),
                     null),
    EIDType(new QName(XmlNamespaces.EID_NAMESPACE,
                      "EIDTypeResponseType",
                      XmlNamespaces.EID_NAMESPACE_PREFIX),
            null),
    /**
     * TransactionInfo has neither a QName nor an access right, so getQName returns null for it and
     * both command checks return false.
     */
    TransactionInfo(null, null),
    UseEidas(new QName("http://www.w3.org/2001/XMLSchema",
                       "boolean",
                       "xsd"),
             null),
    EidasExtension(new QName(XmlNamespaces.EID_NAMESPACE,
                             "EidasExtensionType",
                             XmlNamespaces.EID_NAMESPACE_PREFIX),
                   null),
    Sex(new QName(XmlNamespaces.EID_NAMESPACE,
                  "ICAOSex",
                  XmlNamespaces.EID_NAMESPACE_PREFIX),
        ATAccessRights.READ_DG11,
        new byte[] {
                    0x01, 0x0b
        },
        (byte) 0x0b),
    IdentityFlavour(new QName(XmlNamespaces.EID_NAMESPACE,
                              "IdentityFlavourType",
                              XmlNamespaces.EID_NAMESPACE_PREFIX),
                    null),
    LegalName(new QName("http://www.w3.org/2001/XMLSchema",
                        Constants.STRING_TYPE,
                        "xsd"),
              null),
    LegalPersonIdentifier(new QName("http://www.w3.org/2001/XMLSchema",
                                    Constants.STRING_TYPE,
                                    "xsd"),
                          null),
    LegalAddress(new QName(XmlNamespaces.EID_NAMESPACE,
                           Constants.GENERAL_PLACE_TYPE,
                           XmlNamespaces.EID_NAMESPACE_PREFIX),
                 null),
    VATRegistration(new QName("http://www.w3.org/2001/XMLSchema",
                              Constants.STRING_TYPE,
                              "xsd"),
                    null),
    TaxReference(new QName("http://www.w3.org/2001/XMLSchema",
                           Constants.STRING_TYPE,
                           "xsd"),
                 null),
    BusinessCodes(new QName("http://www.w3.org/2001/XMLSchema",
                            Constants.STRING_TYPE,
                            "xsd"),
                  null),
    LEI(new QName("http://www.w3.org/2001/XMLSchema",
                  Constants.STRING_TYPE,
                  "xsd"),
        null),
    EORI(new QName("http://www.w3.org/2001/XMLSchema",
                   Constants.STRING_TYPE,
                   "xsd"),
         null),

    SEED(new QName("http://www.w3.org/2001/XMLSchema",
                   Constants.STRING_TYPE,
                   "xsd"),
         null),
    SIC(new QName("http://www.w3.org/2001/XMLSchema",
                  Constants.STRING_TYPE,
                  "xsd"),
        null),

    // write access
    WRITE_PLACE_OF_RESIDENCE(null, ATAccessRights.WRITE_DG17, new byte[] {
                                                                          0x01, 0x11
    }, (byte) 0x11),
    /**
     * The write constants pass a null QName. WRITE_MUNICIPALITY_ID holds the same file identifier
     * 0x01 0x12 and sfi 0x12 as CommunityID but pairs it with a write right.
     */
    WRITE_MUNICIPALITY_ID(null, ATAccessRights.WRITE_DG18, new byte[] {
                                                                       0x01, 0x12
    }, (byte) 0x12),
    /**
     * PIN_MANAGEMENT, PSA, CAN and INSTALL_CERTIFICATE carry only an access right;
     * ATAccessRights.isSpecialFunction decides whether they count as special functions.
     */
    PIN_MANAGEMENT(null, ATAccessRights.PIN_MANAGEMENT),
    PSA(null, ATAccessRights.PSA),
    CAN(null, ATAccessRights.CAN_ALLOWED),
    INSTALL_CERTIFICATE(null, ATAccessRights.INSTALL_CERTIFICATE);

    /**
     * Schema type of the attribute's XML value; it is null for TransactionInfo and for every
     * constant from WRITE_PLACE_OF_RESIDENCE onwards.
     */
    private final QName qName;

    /**
     * Right the request needs on the card; it is null for DocumentValidity,
     * TransactionAttestation, LevelOfAssurance, EIDType, TransactionInfo, UseEidas,
     * EidasExtension, IdentityFlavour and the LegalName-to-SIC group.
     */
    private final ATAccessRights accessRights;

    /**
     * Is the file-identifier that should be accessed
     */
    private byte[] fid;

    /**
     * Is the short file identifier that should be accessed.
     */
    private Byte sfi;

    /**
     * Used by constants that address a card file. sfi is a boxed Byte, so constants built by the
     * two-argument constructor can leave it null.
     */
    EIDAttributeName(QName qName, ATAccessRights accessRights, byte[] fid, Byte sfi) {
        this.qName = qName;
        this.accessRights = accessRights;
        this.fid = fid;
        this.sfi = sfi;
    }

    /**
     * Leaves fid and sfi at their default null, so callers of getFid or getSfi need a null check
     * before addressing a file for these constants.
     */
    EIDAttributeName(QName qName, ATAccessRights accessRights) {
        this.qName = qName;
        this.accessRights = accessRights;
    }

    /**
     * True only when an access right is set and ATAccessRights reports it as a read right; the
     * null check stops constants without a right from throwing.
     */
    public boolean isReadCommand() {
        return accessRights != null && accessRights.isReadRight();
    }

    /**
     * Same null guard as isReadCommand, so constants without an access right return false instead
     * of throwing.
     */
    public boolean isSpecialFunctionCommand() {
        return accessRights != null && accessRights.isSpecialFunction();
    }

    public QName getQName() {
        return qName;
    }

    public ATAccessRights getAccessRights() {
        return accessRights;
    }

    /**
     * Returns the constant's own array, not a copy, so a change made by one caller is seen by
     * every later caller of this constant.
     */
    public byte[] getFid() {
        return fid;
    }

    /**
     * Null for every constant built with the two-argument constructor.
     */
    public Byte getSfi() {
        return sfi;
    }

    /**
     * Holds type-name strings shared by several constants; the private ones stay usable in the
     * enum above because Java lets an outer type read a nested type's private members.
     */
    public static class Constants {

        public static final String STRING_TYPE = "string";

        private static final String GENERAL_PLACE_TYPE = "GeneralPlaceType";

        private static final String ICAO_COUNTRY_TYPE = "ICAOCountry";

        private Constants() {
        }
    }
}
