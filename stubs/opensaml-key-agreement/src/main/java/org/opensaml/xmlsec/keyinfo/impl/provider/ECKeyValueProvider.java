/*
 * Replacement for the OpenSAML 4.1 class of this name, which OpenSAML 4.0.1 lacks (see README, stubs/).
 */
package org.opensaml.xmlsec.keyinfo.impl.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import net.shibboleth.utilities.java.support.resolver.CriteriaSet;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.security.SecurityException;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoCredentialResolver;
import org.opensaml.xmlsec.keyinfo.impl.KeyInfoResolutionContext;
import org.opensaml.xmlsec.signature.ECKeyValue;
import org.opensaml.xmlsec.signature.KeyValue;

/**
 * Reads the public key of an ECKeyValue with a named curve and an uncompressed point.
 */
public class ECKeyValueProvider extends AbstractKeyInfoProvider
{

  @Override
  public boolean handles(XMLObject keyInfoChild)
  {
    return getECKeyValue(keyInfoChild) != null;
  }

  @Override
  public Collection<Credential> process(KeyInfoCredentialResolver resolver, XMLObject keyInfoChild,
    CriteriaSet criteriaSet, KeyInfoResolutionContext kiContext) throws SecurityException
  {
    ECKeyValue keyValue = getECKeyValue(keyInfoChild);
    if (keyValue == null || keyValue.getNamedCurve() == null || keyValue.getPublicKey() == null)
    {
      return null;
    }
    try
    {
      AlgorithmParameters curve = AlgorithmParameters.getInstance("EC", new BouncyCastleProvider());
      curve.init(new ECGenParameterSpec(keyValue.getNamedCurve().getURI().replace("urn:oid:", "")));
      byte[] point = Base64.getMimeDecoder().decode(keyValue.getPublicKey().getValue());
      // The leading byte is dropped unchecked, so a compressed point is not refused here, unlike
      // OpenSAML, which accepts only uncompressed points.
      int coordinateLength = (point.length - 1) / 2;
      ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 1 + coordinateLength)),
        new BigInteger(1, Arrays.copyOfRange(point, 1 + coordinateLength, point.length)));
      PublicKey publicKey = KeyFactory.getInstance("EC")
        .generatePublic(new ECPublicKeySpec(w, curve.getParameterSpec(ECParameterSpec.class)));
      // Unlike OpenSAML's key value providers, this stub adds no key names from the resolution
      // context to the credential.
      BasicCredential credential = new BasicCredential(publicKey);
      credential.getCredentialContextSet().add(buildCredentialContext(kiContext));
      return List.of(credential);
    }
    catch (GeneralSecurityException | IllegalArgumentException e)
    {
      throw new SecurityException("Could not read the EC key value", e);
    }
  }

  private static ECKeyValue getECKeyValue(XMLObject keyInfoChild)
  {
    if (keyInfoChild instanceof ECKeyValue ecKeyValue)
    {
      return ecKeyValue;
    }
    return keyInfoChild instanceof KeyValue keyValue ? keyValue.getECKeyValue() : null;
  }
}
