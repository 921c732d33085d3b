/*
 * Replacement for the OpenSAML 4.1 interface of this name, which OpenSAML 4.0.1 lacks (see README, stubs/).
 */
package org.opensaml.xmlsec.agreement;

/**
 * A parameter of a key agreement, such as its key derivation function.
 */
public interface KeyAgreementParameter
{
}
