/*
 * Pins the behaviour of the constant enums: ErrorCode texts and their placeholders, SamlError
 * lookup by second-level status code, LevelOfAssuranceType lookup by URI and its national flag,
 * and the access checks of EIDAttributeName.
 */
package de.drariren.panstar.sdk.utils.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class ConstantsTest {

    @Test
    void everyErrorCodeHasATextAndDetailsFillItsPlaceholders() {
        for (ErrorCode code : ErrorCode.values()) {
            // The constant's name is the failure message, so a blank text points at the constant
            // that caused it.
            assertFalse(code.toDescription().isBlank(), code.name());
        }
        assertEquals("The session ID abc is invalid.", ErrorCode.INVALID_SESSION_ID.toDescription("abc"));
        // A null detail fills the placeholder with nothing, leaving two spaces rather than the
        // word null.
        assertEquals("The session ID  is invalid.", ErrorCode.INVALID_SESSION_ID.toDescription((String) null));
    }

    @Test
    void samlErrorIsFoundByItsSecondLevelCode() {
        assertEquals(SamlError.EID_INACTIVE, SamlError.getSamlErrorFromMinorStatusCode("urn:drariren.de:SAML:panstar:eidInactive"));
        // Two constants can share a second-level code. Lookup resolves the code of
        // EIDAS_INTERNAL_ERROR to COMMON_INTERNAL_ERROR, not to the constant it came from.
        assertEquals(SamlError.COMMON_INTERNAL_ERROR,
                     SamlError.getSamlErrorFromMinorStatusCode(SamlError.EIDAS_INTERNAL_ERROR.getSecondLevelStatusCode()));
        // Blank and unknown codes both give null, not an exception.
        assertNull(SamlError.getSamlErrorFromMinorStatusCode(" "));
        assertNull(SamlError.getSamlErrorFromMinorStatusCode("urn:unknown"));
        assertEquals(ResultMinor.COMMON_NO_PERMISSION.getUri(), SamlError.EID_INACTIVE.getMessage());
        // The messages come in two forms: a ResultMinor URI for EID_INACTIVE and a bare word for
        // this constant.
        assertEquals("CancellationByUser", SamlError.EIDAS_CANCELLED_BY_USER.getMessage());
    }

    @Test
    void levelsOfAssuranceAreFoundByUri() {
        assertEquals(Optional.of(LevelOfAssuranceType.EIDAS_HIGH), LevelOfAssuranceType.byUri("http://eidas.europa.eu/LoA/high"));
        assertEquals(Optional.empty(), LevelOfAssuranceType.byUri(null));
        assertTrue(LevelOfAssuranceType.BUND_HOCH.isLoaBund());
        assertFalse(LevelOfAssuranceType.EIDAS_HIGH.isLoaBund());
        // TEST reports false, but matchLoa skips TEST explicitly before it consults this flag, so
        // TEST is never mapped.
        assertFalse(LevelOfAssuranceType.TEST.isLoaBund());
    }

    @Test
    void attributeNamesKnowTheirAccessRights() {
        assertTrue(EIDAttributeName.GivenNames.isReadCommand());
        assertFalse(EIDAttributeName.GivenNames.isSpecialFunctionCommand());
        assertTrue(EIDAttributeName.RestrictedID.isSpecialFunctionCommand());
        assertTrue(EIDAttributeName.PSA.isSpecialFunctionCommand());
        // A write attribute answers false to both checks.
        assertFalse(EIDAttributeName.WRITE_PLACE_OF_RESIDENCE.isReadCommand());
        assertFalse(EIDAttributeName.WRITE_PLACE_OF_RESIDENCE.isSpecialFunctionCommand());
        assertFalse(EIDAttributeName.TransactionInfo.isReadCommand());
        // TransactionInfo has no qualified name, so any caller of getQName must allow null.
        assertNull(EIDAttributeName.TransactionInfo.getQName());
    }
}
