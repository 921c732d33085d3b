/*
 * Replacement for the OpenSAML 4.1 class of this name, which OpenSAML 4.0.1 lacks (see README, stubs/): the
 * provider of opensaml-security-ext, which derives the agreed key from an AgreementMethod with a local private key.
 */
package org.opensaml.xmlsec.keyinfo.impl.provider;

import se.swedenconnect.opensaml.xmlsec.keyinfo.provider.KeyAgreementMethodKeyInfoProvider;

/**
 * Resolves the key agreed in an ECDH-ES AgreementMethod.
 */
public class AgreementMethodKeyInfoProvider extends KeyAgreementMethodKeyInfoProvider
{
}
