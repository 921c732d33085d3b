/*
 * Each constant fixes two flags when it is declared: whether it is a read right and whether it is
 * a special function. No constant has both flags true. The write rights are the only constants
 * with both flags false.
 */
package de.drariren.panstar.sdk.utils.constant;

/**
 * The access rights of an authentication terminal: reading a data group, writing one, or a special function that
 * addresses no file.
 */
public enum ATAccessRights {
    READ_DG1(true, false),
    READ_DG2(true, false),
    READ_DG3(true, false),
    READ_DG4(true, false),
    READ_DG5(true, false),
    READ_DG6(true, false),
    READ_DG7(true, false),
    READ_DG8(true, false),
    READ_DG9(true, false),
    READ_DG10(true, false),
    READ_DG11(true, false),
    READ_DG13(true, false),
    READ_DG17(true, false),
    READ_DG18(true, false),
    READ_DG19(true, false),
    /**
     * These two have neither flag, so a check on one flag alone cannot tell them apart from the
     * other kind of constant.
     */
    WRITE_DG17(false, false),
    WRITE_DG18(false, false),
    AGE_VERIFICATION(false, true),
    MUNICIPALITY_ID_VERIFICATION(false, true),
    RESTRICTED_IDENTIFICATION(false, true),
    PIN_MANAGEMENT(false, true),
    PSA(false, true),
    CAN_ALLOWED(false, true),
    INSTALL_CERTIFICATE(false, true);

    private final boolean readRight;

    private final boolean specialFunction;

    ATAccessRights(boolean readRight, boolean specialFunction) {
        this.readRight = readRight;
        this.specialFunction = specialFunction;
    }

    public boolean isReadRight() {
        return readRight;
    }

    public boolean isSpecialFunction() {
        return specialFunction;
    }
}
