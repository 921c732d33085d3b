package de.drariren.panstar.sdk.saml.request;

import java.util.function.Function;

import org.opensaml.saml.saml2.core.AuthnRequest;
import org.w3c.dom.Element;

/**
 * These hooks change how an eID request is built; the generator that owns this instance reads them
 * on every call. The eIDAS path uses none of these hooks, but the shared request builder still
 * checks the encryption flag.
 */
public class SamlRequestCreationInterceptor
{

  /**
   * Every hook starts out as identity, so an interceptor that is never set up leaves requests
   * unchanged.
   */
  private Function<AuthnRequest, AuthnRequest> authnRequestModifier = Function.identity();

  /**
   * The function receives "SHA-256" and returns the digest algorithm that is used when the
   * redirect URL is signed.
   */
  private Function<String, String> newSignatureDigestAlgo = Function.identity();

  private Function<Element, Element> marshalledAuthnRequestModifier = Function.identity();

  private Function<String, String> deflatedRequestModifier = Function.identity();

  /**
   * The default is false, which means the extensions are encrypted.
   */
  private boolean doNotEncryptExtensions;

  /**
   * Modify authn request
   *
   * @param modifier function that receives and can modify an {@link AuthnRequest}
   */
  public SamlRequestCreationInterceptor modifyAuthnRequest(Function<AuthnRequest, AuthnRequest> modifier)
  {
    // A null modifier is stored as given and will fail when it is applied.
    this.authnRequestModifier = modifier;
    return this;
  }

  /**
   * Modify signature algorithm
   *
   * @param newSignatureDigestAlgo function that receives the current signature digest algorithm and returns a new one
   */
  public SamlRequestCreationInterceptor modifySignatureDigestAlgo(Function<String, String> newSignatureDigestAlgo)
  {
    this.newSignatureDigestAlgo = newSignatureDigestAlgo;
    return this;
  }

  /**
   * Modify marshalled authn request
   *
   * @param modifier function that receives and can modify an {@link Element}
   */
  public SamlRequestCreationInterceptor modifyMarshalledAuthnRequest(Function<Element, Element> modifier)
  {
    this.marshalledAuthnRequestModifier = modifier;
    return this;
  }

  /**
   * Modify deflated authn request
   *
   * @param modifier function that receives and can modify an {@link String}
   */
  public SamlRequestCreationInterceptor modifyDeflatedRequest(Function<String, String> modifier)
  {
    this.deflatedRequestModifier = modifier;
    return this;
  }

  /**
   * Do not encrypt authn request extensions
   *
   * @param doNotEncryptExtensions true for unencrypted request, false for normal encryption
   */
  public SamlRequestCreationInterceptor doNotEncryptExtensions(boolean doNotEncryptExtensions)
  {
    this.doNotEncryptExtensions = doNotEncryptExtensions;
    return this;
  }

  /**
   * Reset all interceptors
   */
  public void reset()
  {
    this.authnRequestModifier = Function.identity();
    this.newSignatureDigestAlgo = Function.identity();
    this.marshalledAuthnRequestModifier = Function.identity();
    this.deflatedRequestModifier = Function.identity();
    this.doNotEncryptExtensions = false;
  }

  Function<AuthnRequest, AuthnRequest> getAuthnRequestModifier()
  {
    return authnRequestModifier;
  }

  Function<String, String> getNewSignatureDigestAlgo()
  {
    return newSignatureDigestAlgo;
  }

  Function<Element, Element> getMarshalledAuthnRequestModifier()
  {
    return marshalledAuthnRequestModifier;
  }

  Function<String, String> getDeflatedRequestModifier()
  {
    return deflatedRequestModifier;
  }

  boolean isDoNotEncryptExtensions()
  {
    return doNotEncryptExtensions;
  }
}
