package de.drariren.panstar.sdk.utils.constant;

/**
 * This application contains a lot of XSD files. In this class all references to these files are hosted.
 *
 */
public final class XsdFileNames {

    /**
     * All external schemas are resolved under this path, for example "/external/xml.xsd".
     */
    private static final String PATH_EXTERNAL = "/external/";

    private static final String SUFFIX_XSD = ".xsd";

    // the schema for the eID-Server
    public static final String EID_SERVER = "TR-03130eID-Server240";

    // the full path to the file
    public static final String FULL_EID_SERVER = "/" + EID_SERVER + SUFFIX_XSD;

    // the external schemas
    // for eIDAS Legal Person
    public static final String EIDAS_LEGAL = "eidas-legalperson";

    /**
     * Each full path is prefix, name and suffix, giving "/external/eidas-legalperson.xsd".
     */
    public static final String FULL_EIDAS_LEGAL = PATH_EXTERNAL + EIDAS_LEGAL + SUFFIX_XSD;

    // for eIDAS Natural Person
    public static final String EIDAS_NATURAL = "eidas-naturalperson";

    public static final String FULL_EIDAS_NATURAL = PATH_EXTERNAL + EIDAS_NATURAL + SUFFIX_XSD;

    // for OASIS DSS
    public static final String OASIS_DSS = "oasis-dss-core-schema-v1.0-os";

    /**
     * The OASIS DSS full path becomes "/external/oasis-dss-core-schema-v1.0-os.xsd".
     */
    public static final String FULL_OASIS_DSS = PATH_EXTERNAL + OASIS_DSS + SUFFIX_XSD;

    // for SAML 1.1 assertions
    public static final String OASIS_SSTC = "oasis-sstc-saml-schema-assertion-1.1";

    public static final String FULL_OASIS_SSTC = PATH_EXTERNAL + OASIS_SSTC + SUFFIX_XSD;

    // for SAML
    public static final String SAML_SCHEMA = "saml-schema-assertion-2.0";

    public static final String FULL_SAML_SCHEMA = PATH_EXTERNAL + SAML_SCHEMA + SUFFIX_XSD;

    // for XML-Enc
    public static final String XENC_SCHEMA = "xenc-schema";

    public static final String FULL_XENC_SCHEMA = PATH_EXTERNAL + XENC_SCHEMA + SUFFIX_XSD;

    // for XML
    public static final String XML = "xml";

    public static final String FULL_XML = PATH_EXTERNAL + XML + SUFFIX_XSD;

    // for XML-Signature
    public static final String XMLDSIG = "xmldsig-core-schema";

    /**
     * The XML signature full path becomes "/external/xmldsig-core-schema.xsd".
     */
    public static final String FULL_XMLDSIG = PATH_EXTERNAL + XMLDSIG + SUFFIX_XSD;

    private XsdFileNames() {
        // intentionally empty
    }
}
