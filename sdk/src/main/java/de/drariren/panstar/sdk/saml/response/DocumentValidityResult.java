package de.drariren.panstar.sdk.saml.response;

import java.io.Serializable;
import java.time.LocalDate;

/**
 * Pairs a document validity status with the date it was judged against.
 */
public class DocumentValidityResult implements Serializable
{

    /**
     * A fixed UID keeps serialized instances readable across compatible changes to the class.
     */
    private static final long serialVersionUID = 2898210912701146893L;

    private final LocalDate referenceDate;

    private final DocumentValidityStatus status;

    public DocumentValidityResult(LocalDate referenceDate, DocumentValidityStatus status)
    {
        this.referenceDate = referenceDate;
        this.status = status;
    }

    public LocalDate getReferenceDate()
    {
        return referenceDate;
    }

    public DocumentValidityStatus getStatus()
    {
        return status;
    }

    public enum DocumentValidityStatus
    {
        /**
         * The document is valid at the given reference time
         */
        VALID,

        FAILED,

        /**
         * The document has expired
         */
        EXPIRED,

        /**
         * The document has been revoked. This does not give any
         * hints about the reason for the revocation.
         */
        REVOKED,

        NOT_AUTHENTIC
    }
}
