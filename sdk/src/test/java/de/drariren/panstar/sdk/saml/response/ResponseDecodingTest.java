/*
 * Checks two steps of response decoding: a deflate and inflate round trip, and the conversion of
 * hexBinary attribute values to byte arrays.
 */
package de.drariren.panstar.sdk.saml.response;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import de.drariren.panstar.sdk.saml.SamlInitializer;
import de.drariren.panstar.sdk.saml.SamlTestSupport;
import de.drariren.panstar.sdk.utils.saml.SAMLUtils;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.opensaml.saml.saml2.core.Assertion;

class ResponseDecodingTest
{

  @Test
  void compressibleRedirectMessagesAreInflatedWhole() throws Exception
  {
    // 35 bytes repeated 2000 times plus 33 bytes of wrapper make 70033 bytes of highly repetitive
    // text. This deflates to a small fraction of its size, so the round trip checks that the whole
    // inflated message comes back, not only its start.
    byte[] message = ("<samlp:Response>" + "<saml:Attribute Name=\"GivenNames\"/>".repeat(2000) + "</samlp:Response>")
      .getBytes(StandardCharsets.UTF_8);
    assertArrayEquals(message, SAMLUtils.inflate(SAMLUtils.deflate(message)));
  }

  @Test
  void hexBinaryAttributeValuesBecomeBytes() throws Exception
  {
    SamlInitializer.initialize();
    Assertion assertion = SamlTestSupport.unmarshall(("<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\""
      + " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
      + " ID=\"_1\" Version=\"2.0\" IssueInstant=\"2026-12-16T10:00:00Z\"><saml2:AttributeStatement>"
      + "<saml2:Attribute Name=\"RestrictedID\"><saml2:AttributeValue xsi:type=\"xs:hexBinary\">0A1B</saml2:AttributeValue>"
      + "</saml2:Attribute></saml2:AttributeStatement></saml2:Assertion>").getBytes(StandardCharsets.UTF_8));
    // The hex text 0A1B becomes the two bytes 0x0A and 0x1B, the first value of the RestrictedID
    // attribute.
    assertArrayEquals(new byte[] {0x0A, 0x1B},
      (byte[])new ParsedAssertion(assertion, false).getAttributeValue("RestrictedID")[0]);
  }
}
