/*
 * Holds the result major and result minor URI prefixes; the two prefixes are package-private, and
 * ResultMajor appends fragments such as #ok to the major one.
 */
package de.drariren.panstar.sdk.utils.constant;

public final class EIDConstants {

    static final String EID_CODE_MINOR_PREFIX = "http://www.bsi.bund.de/eid/server/2.0/resultminor";

    static final String EID_CODE_MAJOR_PREFIX = "http://www.bsi.bund.de/ecard/api/1.1/resultmajor";

    public static final String RESULT_MINOR_URL_1_1 = "http://www.bsi.bund.de/ecard/api/1.1/resultminor";

    private EIDConstants() {
        // intentionally left empty
    }

}
