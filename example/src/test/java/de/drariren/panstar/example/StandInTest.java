package de.drariren.panstar.example;

import de.drariren.panstar.standin.EidServerStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Tests that talk to the stand-in eID server, started in-process on free ports.
 */
abstract class StandInTest
{

  static EidServerStandIn standIn;

  @BeforeAll
  static void startStandIn() throws Exception
  {
    standIn = EidServerStandIn.start(0, 0);
  }

  @AfterAll
  static void stopStandIn()
  {
    standIn.close();
  }
}
