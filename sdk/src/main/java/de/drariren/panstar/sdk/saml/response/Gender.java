/*
 * Ties each Gender constant to a one-character response value and finds a constant from that
 * value, returning null when none matches.
 */
package de.drariren.panstar.sdk.saml.response;

import jakarta.annotation.Nullable;

import java.util.Arrays;

public enum Gender
{
    MALE("M"), FEMALE("F"), UNDEFINED(" ");

    final String panstarResponseValue;

    Gender(String panstarResponseValue)
    {
        this.panstarResponseValue = panstarResponseValue;
    }

    public String getResponseValue()
    {
        return panstarResponseValue;
    }

    @Nullable
    static Gender findByPanstarResponseValue(String panstarResponseValue)
    {
        // Checks all three constants with exact, case-sensitive equals, so "m", "" or null all
        // give null.
        return Arrays.stream(values()).filter(e -> e.panstarResponseValue.equals(panstarResponseValue)).findAny().orElse(null);
    }

}
