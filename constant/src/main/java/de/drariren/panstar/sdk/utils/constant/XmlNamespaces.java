package de.drariren.panstar.sdk.utils.constant;

/**
 * This class contains static {@link String} constants for XML namespaces.
 *
 */
public class XmlNamespaces {

    /**
     * Is the prefix used for all XML-types from the german eID namespace.
     */
    public static final String EID_NAMESPACE_PREFIX = "idp";

    /**
     * Is the actual namespace URI for the german eID.
     */
    public static final String EID_NAMESPACE = "http://bsi.bund.de/eID/";

    /**
     * Is required for SOAP-requests addressing.
     */
    public static final String SOAP_ADRESSING = "http://www.w3.org/2005/03/addressing";

}
