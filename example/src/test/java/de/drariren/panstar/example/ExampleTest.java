/*
 * Starts an EidServerStandIn, runs Example.main against it with standard output captured, and
 * checks one printed line from each of the three flows.
 */
package de.drariren.panstar.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.panstar.standin.EidServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ExampleTest
{

  @Test
  void exampleRunsAgainstTheStandIn() throws Exception
  {
    var output = new ByteArrayOutputStream();
    PrintStream standardOut = System.out;
    try (var standIn = EidServerStandIn.start(0, 0))
    {
      // Output is redirected only after the server has started, so the buffer receives only what
      // Example prints.
      System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
      URI saml = URI.create(standIn.getSamlUrl());
      // Only scheme, host and port are passed for SAML because Example appends /metadata to the
      // base itself.
      Example.main(new String[] {"http://127.0.0.1:" + saml.getPort(), standIn.getSoapUrl()});
    }
    finally
    {
      // Restored in finally so that a failure does not leave later tests writing into the buffer.
      System.setOut(standardOut);
    }
    String printed = output.toString(StandardCharsets.UTF_8);
    assertTrue(printed.contains("eID:   ERIKA MUSTERMANN, born 1964-08-12, living in KÖLN, at least 18: true"), printed);
    assertTrue(printed.contains("eIDAS: ERIKA MUSTERMANN, sex FEMALE, legal person Mustermann Software GmbH, EIDAS_SUBSTANTIAL from DE"), printed);
    assertTrue(printed.contains("<TCTokenType>"), printed);
    assertTrue(printed.contains("SOAP:  ERIKA MUSTERMANN"), printed);
  }
}
