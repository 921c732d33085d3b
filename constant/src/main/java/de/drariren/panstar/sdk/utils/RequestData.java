package de.drariren.panstar.sdk.utils;

import de.bund.bsi.eid240.AgeVerificationRequestType;
import de.bund.bsi.eid240.EIDTypeRequestType;
import de.bund.bsi.eid240.IdentityFlavourType;
import de.bund.bsi.eid240.PlaceVerificationRequestType;
import de.bund.bsi.eid240.TransactionAttestationRequestType;
import de.drariren.panstar.sdk.utils.constant.LevelOfAssuranceType;
import de.drariren.panstar.sdk.utils.exception.InvalidInputException;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * What a service provider asks of an eID or eIDAS authentication: the attributes, the verifications and the level
 * of assurance.
 */
@Getter
@Setter
public class RequestData {

    /**
     * National levels and their eIDAS counterparts, at the same index.
     */
    private static final List<LevelOfAssuranceType> BUND_LEVELS = List.of(LevelOfAssuranceType.BUND_NORMAL,
                                                                          LevelOfAssuranceType.BUND_SUBSTANTIELL,
                                                                          LevelOfAssuranceType.BUND_HOCH);

    private static final List<LevelOfAssuranceType> EIDAS_LEVELS = List.of(LevelOfAssuranceType.EIDAS_LOW,
                                                                           LevelOfAssuranceType.EIDAS_SUBSTANTIAL,
                                                                           LevelOfAssuranceType.EIDAS_HIGH);

    private OperationsRequestorTypeExtension useOperations = new OperationsRequestorTypeExtension();

    private AgeVerificationRequestType ageVerificationRequest;

    private PlaceVerificationRequestType placeVerificationRequest;

    private String transactionInfo;

    private TransactionAttestationRequestType transactionAttestationRequest;

    private EIDTypeRequestType eidTypeRequest;

    private LevelOfAssuranceType levelOfAssurance;

    private IdentityFlavourType identityFlavour;

    private String sendingMemberState;

    @Setter(AccessLevel.NONE)
    private boolean useEidas;

    /**
     * Marks this request as an eIDAS request.
     */
    public RequestData useEidas() {
        useEidas = true;
        return this;
    }

    public boolean getUseEidas() {
        return useEidas;
    }

    /**
     * @return the URI of the requested level of assurance, or null if none is requested
     */
    public String getLevelOfAssuranceRequest() {
        return levelOfAssurance == null ? null : levelOfAssurance.getUri();
    }

    /**
     * Replaces a national level of assurance in an eIDAS request, or an eIDAS level in an eID request, with its
     * counterpart.
     *
     * @throws InvalidInputException if the requested level has no counterpart
     */
    public void matchLoa() throws InvalidInputException {
        if (levelOfAssurance == null || levelOfAssurance == LevelOfAssuranceType.TEST
            || levelOfAssurance.isLoaBund() != useEidas) {
            return;
        }
        List<LevelOfAssuranceType> from = useEidas ? BUND_LEVELS : EIDAS_LEVELS;
        int index = from.indexOf(levelOfAssurance);
        if (index < 0) {
            throw new InvalidInputException("Level of assurance " + levelOfAssurance + " has no counterpart for "
                                            + (useEidas ? "eIDAS" : "eID"));
        }
        levelOfAssurance = (useEidas ? EIDAS_LEVELS : BUND_LEVELS).get(index);
    }
}
