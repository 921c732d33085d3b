/*
 * Result major codes, each built from the shared major prefix plus a fragment; OK is
 * EID_CODE_MAJOR_PREFIX followed by "#ok".
 */
package de.drariren.panstar.sdk.utils.constant;

public enum ResultMajor {
    OK(EIDConstants.EID_CODE_MAJOR_PREFIX + "#ok"),
    ERROR(EIDConstants.EID_CODE_MAJOR_PREFIX + "#error"),
    WARNING(EIDConstants.EID_CODE_MAJOR_PREFIX + "#warning");

    final String uri;

    ResultMajor(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

}
