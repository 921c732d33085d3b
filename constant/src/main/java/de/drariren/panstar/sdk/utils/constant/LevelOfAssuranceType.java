/*
 * Maps each assurance level to its URI; byUri does the reverse lookup, and isLoaBund separates the
 * BUND_ levels from TEST and the EIDAS_ ones.
 */
package de.drariren.panstar.sdk.utils.constant;

import java.util.Arrays;
import java.util.Optional;

/**
 * These represent a type of assurance level given by the online applications
 */
public enum LevelOfAssuranceType {
    TEST("test"),
    BUND_UNDEFINED("http://bsi.bund.de/eID/LoA/undefined"),
    BUND_NORMAL("http://bsi.bund.de/eID/LoA/normal"),
    BUND_SUBSTANTIELL("http://bsi.bund.de/eID/LoA/substantiell"),
    BUND_HOCH("http://bsi.bund.de/eID/LoA/hoch"),

    EIDAS_LOW("http://eidas.europa.eu/LoA/low"),
    EIDAS_SUBSTANTIAL("http://eidas.europa.eu/LoA/substantial"),
    EIDAS_HIGH("http://eidas.europa.eu/LoA/high");

    private final String uri;

    LevelOfAssuranceType(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Prefix test on the URI: BUND_HOCH gives true, while TEST ("test") and every EIDAS_ constant
     * give false.
     */
    public Boolean isLoaBund() {
        return this.uri.startsWith("http://bsi.bund.de/eID/LoA/");
    }

    /**
     * Exact, case-sensitive match over all constants; no two URIs are equal, so at most one
     * matches, and null or unknown input such as "high" yields an empty Optional.
     */
    public static Optional<LevelOfAssuranceType> byUri(String uri) {
        return Arrays.stream(LevelOfAssuranceType.values()).filter(l -> l.getUri().equals(uri)).findAny();
    }
}
