/*
 * Builds OpenSAML decrypters that unwrap encrypted SAML content with one local credential. Both
 * setupDecrypter overloads end in getDecryptionParameters, which sets how the wrapped key is found
 * in the message and how that key's KeyInfo is turned into the credential that unwraps it. Every
 * call builds new resolvers and parameters, so decrypters share no state.
 */
package de.drariren.panstar.sdk.utils.saml;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.opensaml.saml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.xmlsec.DecryptionParameters;
import org.opensaml.xmlsec.encryption.support.ChainingEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.Decrypter;
import org.opensaml.xmlsec.encryption.support.EncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.SimpleKeyInfoReferenceEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.KeyInfoCredentialResolver;
import org.opensaml.xmlsec.keyinfo.impl.ChainingKeyInfoCredentialResolver;
import org.opensaml.xmlsec.keyinfo.impl.CollectionKeyInfoCredentialResolver;
import org.opensaml.xmlsec.keyinfo.impl.KeyInfoProvider;
import org.opensaml.xmlsec.keyinfo.impl.LocalKeyInfoCredentialResolver;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.keyinfo.impl.provider.AgreementMethodKeyInfoProvider;
import org.opensaml.xmlsec.keyinfo.impl.provider.ECKeyValueProvider;
import org.opensaml.xmlsec.keyinfo.impl.provider.InlineX509DataProvider;
import org.opensaml.xmlsec.keyinfo.impl.provider.RSAKeyValueProvider;

/**
 * Utility for get decrypter object
 */
public final class SamlDecrypterUtils
{

  private SamlDecrypterUtils()
  {
  }

  /**
   * Instantiate a decrypter from a certificate and a private key.
   *
   * @param certificate The certificate
   * @param privateKey The private key
   * @return Init decryption object
   */
  public static Decrypter setupDecrypter(X509Certificate certificate, PrivateKey privateKey)
  {
    // Pairs the certificate's public key with the private key in one credential. That credential
    // is then used both to match KeyInfo and as the fallback key.
    var decryptionCredential = CredentialSupport.getSimpleCredential(certificate, privateKey);
    var decryptionParameters = getDecryptionParameters(decryptionCredential);
    return new Decrypter(decryptionParameters);
  }

  /**
   * Instantiate a decrypter from a decryption credential.
   *
   * @param decryptionCredential The decryption credential
   * @return Init decryption object
   */
  public static Decrypter setupDecrypter(Credential decryptionCredential)
  {
    var decryptionParameters = getDecryptionParameters(decryptionCredential);
    return new Decrypter(decryptionParameters);
  }

  private static DecryptionParameters getDecryptionParameters(Credential decryptionCredential)
  {
    var parameters = new DecryptionParameters();
    // The chain tries these resolvers in list order to find the EncryptedKey. It looks inline in
    // KeyInfo, then beside the data in the SAML encrypted element, then through a RetrievalMethod,
    // then through a KeyInfoReference.
    var encryptedKeyResolver = new ChainingEncryptedKeyResolver(Arrays.<EncryptedKeyResolver> asList(new InlineEncryptedKeyResolver(), new EncryptedElementTypeEncryptedKeyResolver(),
      new SimpleRetrievalMethodEncryptedKeyResolver(), new SimpleKeyInfoReferenceEncryptedKeyResolver()));
    parameters.setEncryptedKeyResolver(encryptedKeyResolver);

    KeyInfoCredentialResolver staticKeyInfoCredentialResolver = new StaticKeyInfoCredentialResolver(decryptionCredential);
    // These providers turn KeyInfo content into candidate credentials. The agreement-method
    // provider covers the ECDH-ES key agreement that SamlEncrypterUtils uses for EC certificates.
    final List<KeyInfoProvider> providers = Arrays.asList(new AgreementMethodKeyInfoProvider(),
      new RSAKeyValueProvider(),
      new ECKeyValueProvider(),
      new InlineX509DataProvider());
    // The collection holds only the given credential, so the local resolver can only resolve to
    // this private key.
    CollectionKeyInfoCredentialResolver localCredentialResolver = new CollectionKeyInfoCredentialResolver(List.of(decryptionCredential));
    LocalKeyInfoCredentialResolver localKeyInfoCredentialResolver = new LocalKeyInfoCredentialResolver(providers, localCredentialResolver);
    // The local resolver is asked first. The static resolver comes second and returns the given
    // credential whatever the KeyInfo says, so unwrapping is still tried when no KeyInfo entry
    // matches.
    KeyInfoCredentialResolver keyInfoCredentialResolver = new ChainingKeyInfoCredentialResolver(List.of(localKeyInfoCredentialResolver, staticKeyInfoCredentialResolver));
    parameters.setKEKKeyInfoCredentialResolver(keyInfoCredentialResolver);
    return parameters;
  }
}
