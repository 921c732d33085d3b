package de.drariren.panstar.sdk.utils.saml;

import de.drariren.panstar.sdk.utils.constant.Common;
import de.drariren.panstar.sdk.utils.exception.SAMLInternalErrorException;

import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.shibboleth.utilities.java.support.collection.Pair;
import net.shibboleth.utilities.java.support.net.URLBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for common SAML functions
 */
public final class SAMLUtils
{

  private static final Logger LOG = LoggerFactory.getLogger(SAMLUtils.class);

  /**
   * Value of the xml:saml parameter of the authn request
   */
  public static final String PARAM_SAMLREQUEST = "SAMLRequest";

  /**
   * Value of the xml:siganlg parameter of the authn request
   */
  public static final String PARAM_SIGALG = "SigAlg";

  /**
   * Value of the xml:signature parameter of the authn request
   */
  public static final String PARAM_SIGNATURE = "Signature";

  /**
   * Value of the relay state parameter for differentiate between applications
   */
  public static final String PARAM_RELAYSTATE = "RelayState";

  /**
   * Value of the xml:samlresponse parameter of the authn request
   */
  public static final String PARAM_SAMLRESPONSE = "SAMLResponse";

  /**
   * Helper to inflate a string
   *
   * @throws DataFormatException Error during decompressing message
   */
  public static byte[] inflate(String in)
    throws DataFormatException
  {
    // Invalid Base64 raises IllegalArgumentException, not DataFormatException, so callers get an
    // unchecked exception for bad text.
    byte[] in2 = Base64.getDecoder().decode(in);

    // Decompress the bytes
    Inflater decompresser = new Inflater(true);
    // The inflater is built with nowrap, so it reads raw DEFLATE data with no zlib header or
    // checksum, as the SAML HTTP-Redirect binding sends it. A zlib-wrapped input ends in
    // DataFormatException.
    decompresser.setInput(in2);
    // The buffer starts at ten times the decoded size. For example, 200 decoded bytes give a
    // 2000-byte buffer, which doubles as long as the output fills it.
    byte[] result = new byte[10 * in2.length];

    // Counts the bytes actually written, so the copy below holds only the produced output and none
    // of the unused buffer.
    int resultLength;
    try
    {
      resultLength = decompresser.inflate(result);
      while (!decompresser.finished() && resultLength == result.length && resultLength > 0)
      {
        result = Arrays.copyOf(result, 2 * result.length);
        resultLength += decompresser.inflate(result, resultLength, result.length - resultLength);
      }
    }
    finally
    {
      decompresser.end();
    }
    byte[] res = new byte[resultLength];
    System.arraycopy(result, 0, res, 0, resultLength);

    return res;
  }

  /**
   * Helper to compress a string
   *
   * @param in String to compress
   * @return Compressed string
   */
  public static String deflate(byte[] in)
  {
    // For example, a 400-byte input gets an 800-byte buffer, and one deflate call writes into it.
    byte[] result = new byte[2 * in.length]; // assume size of result <= 2 * size of input

    // Compress the bytes
    Deflater compresser = new Deflater(3, true);
    // The deflater uses level 3 with nowrap, giving raw DEFLATE with no zlib wrapper, which is the
    // form inflate above expects.
    compresser.setInput(in);
    // finish() must come before deflate(), so that one call emits the whole stream including the
    // final block.
    compresser.finish();
    int resultLength = compresser.deflate(result);
    compresser.end();

    byte[] res = new byte[resultLength];
    System.arraycopy(result, 0, res, 0, resultLength);

    // Base64 of the raw deflated bytes, the exact reverse of inflate.
    return Base64.getEncoder().encodeToString(res);
  }

  /**
   * Check the signature of the AuthnRequest (xml:saml, xml:relaystate, xml:siganlg)
   *
   * @param samlRequestBase64 The xml:SAMLRequest parameter value.
   * @param relayState The xml:RelayState parameter value (optional).
   * @param sigAlgo The xml:SigAlg parameter value.
   * @param sigValueBase64 The xml:Signature parameter value.
   * @param sigCert The signers certificate.
   * @param isRequest Is the message a request or response?
   * @return true if the signature is valid, false otherwise.
   */
  public static boolean checkQuerySignature(final String samlRequestBase64,
    final String relayState,
    final String sigAlgo,
    final String sigValueBase64,
    final X509Certificate sigCert,
    final boolean isRequest)
  {
    // Missing required values yield false instead of an exception. Only relayState may be null, in
    // which case it is left out of the signed string.
    if (samlRequestBase64 == null || sigAlgo == null || sigValueBase64 == null || sigCert == null)
    {
      return false;
    }

    try
    {
      final String algoName;
      // Only RSA-PSS and ECDSA URIs are accepted. Any other value throws here, is caught below and
      // makes the method return false.
      switch (sigAlgo)
      {
        case "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1":
          algoName = "SHA256withRSASSA-PSS";
          break;
        case "http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1":
          algoName = "SHA384withRSASSA-PSS";
          break;
        case "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1":
          algoName = "SHA512withRSASSA-PSS";
          break;
        case "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256":
          algoName = "SHA256withECDSA";
          break;
        case "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384":
          algoName = "SHA384withECDSA";
          break;
        case "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512":
          algoName = "SHA512withECDSA";
          break;
        default:
          throw new UnsupportedOperationException("unsupported signature algorithm " + sigAlgo);
      }

      // The signature itself is sent Base64 encoded in the request parameters, decode it
      final byte[] sigValue = Base64.getDecoder().decode(sigValueBase64);

      final Signature sig = Signature.getInstance(algoName, Common.BOUNCY_PROVIDER);
      sig.initVerify(sigCert);

      // The signed bytes are rebuilt from the decoded parameter values, not taken from the
      // received query string. Their order and encoding must match getSignedURL on the signing
      // side.
      String signed = getSignedURL(samlRequestBase64, relayState, sigAlgo, isRequest);
      sig.update(signed.getBytes(StandardCharsets.UTF_8));
      return sig.verify(sigValue);
    }
    catch (Exception e)
    {
      // Every failure, such as bad Base64, an unknown algorithm or a wrong key type, is logged at
      // debug level and reported only as false.
      LOG.debug("Ex:", e);
      return false;
    }
  }

  /**
   * Sign a AuthnRequest
   *
   * @param url Destination URL
   * @param isRequest Is the message a request or response?
   * @param saml Base64 encoded AuthnRequest message
   * @param relayState Param to differentiate between applications (optional)
   * @param privateKey Private key the assertion should be signed with
   * @param digestAlgorithm Digest algorithm the assertion should be signed with
   * @return The given URL with the added params xml:SAMLRequest or xml:SAMLResponse, xml:RelayState,
   *         xml:SigAlg and xml:Signature
   * @throws SAMLInternalErrorException Singing failed (Cannot set sigAlg or create signature)
   */
  public static String signQueryParameter(final String url,
    final boolean isRequest,
    final String saml,
    final String relayState,
    final PrivateKey privateKey,
    String digestAlgorithm)
    throws SAMLInternalErrorException
  {
    final URLBuilder urlBuilder;
    final String messageParameter;
    try
    {
      urlBuilder = new URLBuilder(url);
      messageParameter = isRequest ? PARAM_SAMLREQUEST : PARAM_SAMLRESPONSE;

    }
    catch (MalformedURLException e)
    {
      throw new SAMLInternalErrorException(e);
    }
    // The message and RelayState go in before signQuery, which appends SigAlg and then Signature.
    // The URL therefore keeps the same parameter order as the signed string.
    appendParam(urlBuilder, messageParameter, saml);
    // A null relayState is left out both here and in the signed string, so both sides agree.
    if (relayState != null)
    {
      appendParam(urlBuilder, PARAM_RELAYSTATE, relayState);
    }

    signQuery(urlBuilder, privateKey, digestAlgorithm, saml, relayState, isRequest);

    return urlBuilder.buildURL();
  }

  /**
   * Create a signature for a query string
   *
   * @param urlBuilder The URL builder for creating and appending query string params
   * @param privateKey Private key the assertion should be signed with
   * @param digestAlg Digest algorithm the assertion should be signed with
   * @param saml Base64 encoded AuthnRequest message
   * @param relayState Param to differentiate between applications (optional)
   * @param isRequest Is the message a request or response?
   * @throws SAMLInternalErrorException Signing failed
   */
  private static void signQuery(final URLBuilder urlBuilder,
    final PrivateKey privateKey,
    final String digestAlg,
    final String saml,
    final String relayState,
    final boolean isRequest)
    throws SAMLInternalErrorException
  {
    String algorithm;
    String sigAlg;
    String algoName = privateKey.getAlgorithm();
    // RSA keys always sign with PSS here. The digest name is accepted with or without a hyphen,
    // for example "SHA256" or "SHA-256".
    if ("RSA".equalsIgnoreCase(algoName))
    {
      switch (digestAlg)
      {
        case "SHA256":
        case "SHA-256":
          algorithm = "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1";
          sigAlg = "SHA256withRSASSA-PSS";
          break;
        case "SHA-384":
        case "SHA384":
          algorithm = "http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1";
          sigAlg = "SHA384withRSASSA-PSS";
          break;
        case "SHA512":
        case "SHA-512":
          algorithm = "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1";
          sigAlg = "SHA512withRSASSA-PSS";
          break;
        default:
          throw new SAMLInternalErrorException("Given digest algorithm " + digestAlg + " not supported");
      }
    }
    else if ("EC".equals(algoName))
    {
      switch (digestAlg)
      {
        case "SHA256":
        case "SHA-256":
          algorithm = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
          sigAlg = "SHA256withECDSA";
          break;
        case "SHA-384":
        case "SHA384":
          algorithm = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384";
          sigAlg = "SHA384withECDSA";
          break;
        case "SHA512":
        case "SHA-512":
          algorithm = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512";
          sigAlg = "SHA512withECDSA";
          break;
        default:
          throw new SAMLInternalErrorException("Given digest algorithm " + digestAlg + " not supported");
      }
    }
    else
    {
      throw new SAMLInternalErrorException("Unsupported signature algorithm: " + algoName);
    }

    // SigAlg carries the URI form, and that same URI is URL-encoded into the signed string below.
    appendParam(urlBuilder, PARAM_SIGALG, algorithm);

    Signature signature;
    try
    {
      // PKCS#11 keys are handled by their own provider
      if (privateKey.getClass().getName().contains("P11Key"))
      {
        // Keys whose class name contains "P11Key" use the default provider lookup instead of the
        // fixed provider.
        signature = Signature.getInstance(sigAlg);
      }
      else
      {
        signature = Signature.getInstance(sigAlg, Common.BOUNCY_PROVIDER);
      }
      signature.initSign(privateKey);
      // The message passed here is the same string that checkQuerySignature rebuilds when
      // verifying, built with the URI form of the algorithm.
      final String message = getSignedURL(saml, relayState, algorithm, isRequest);
      signature.update(message.getBytes(StandardCharsets.UTF_8));
      final byte[] signatureValue = signature.sign();
      appendParam(urlBuilder, PARAM_SIGNATURE, Base64.getEncoder().encodeToString(signatureValue));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new SAMLInternalErrorException("Cannot get signature instance: No such Algorithm", e);
    }
    catch (InvalidKeyException e)
    {
      throw new SAMLInternalErrorException("Cannot initialize signing object: Invalid key", e);
    }
    catch (SignatureException e)
    {
      throw new SAMLInternalErrorException("Cannot sign query", e);
    }
  }

  /**
   * Add parameter to a {@link URLBuilder}
   *
   * @param result URL builder for append parameters
   * @param name parameter name
   * @param argument parameter value
   */
  private static void appendParam(final URLBuilder result, final String name, final String argument)
  {
    // This appends without replacing, so a name added twice appears twice in the URL.
    result.getQueryParams().add(new Pair<>(name, argument));
  }

  /**
   * Get the URL to sign with query signature as key=value pairs seperated by &amp;.
   * For signing the raw message the Base64 encoded and deflated message is used. Furthermore the key-value-pairs
   * have to be URL encoded.
   *
   * @param message Base64 encoded SAML message
   * @param relayState Param to differentiate between applications (optional -> can be null)
   * @param sigAlg sigAlg param
   * @param isRequest If message is a request (else it is a response)
   * @return URL to sign
   */
  private static String getSignedURL(final String message, final String relayState, final String sigAlg, boolean isRequest)
  {
    final StringBuilder signed = new StringBuilder();

    // Only values are URL-encoded. Parameter names are constant ASCII.
    signed.append(isRequest ? PARAM_SAMLREQUEST : PARAM_SAMLRESPONSE).append('=').append(urlEncode(message));
    if (relayState != null)
    {
      signed.append('&').append(PARAM_RELAYSTATE).append('=').append(urlEncode(relayState));
    }
    // For example,
    // "SAMLRequest=ab%2Bc%3D&SigAlg=http%3A%2F%2Fwww.w3.org%2F2001%2F04%2Fxmldsig-more%23ecdsa-sha256".
    signed.append('&').append(PARAM_SIGALG).append('=').append(urlEncode(sigAlg));
    return signed.toString();
  }

  /**
   * URL encode a key-value-pair from a query parameter
   *
   * @param message Query parameter value
   * @return The URL encoded value
   */
  private static String urlEncode(final String message)
  {
    // This is form encoding: a space becomes '+', while '+', '/' and '=' become %2B, %2F and %3D.
    // A null value throws NullPointerException.
    return URLEncoder.encode(message, StandardCharsets.UTF_8);
  }

  private SAMLUtils()
  {

  }
}
