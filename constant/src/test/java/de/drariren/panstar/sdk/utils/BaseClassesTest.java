package de.drariren.panstar.sdk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.drariren.panstar.sdk.utils.constant.LevelOfAssuranceType;
import de.drariren.panstar.sdk.utils.exception.InvalidInputException;
import de.drariren.panstar.sdk.utils.exception.XmlException;
import de.drariren.panstar.sdk.utils.loadbalancing.LoadbalancingConfiguration;
import de.drariren.panstar.sdk.utils.loadbalancing.ServerChooser;
import de.drariren.panstar.sdk.utils.loadbalancing.ServerNotFoundException;
import de.drariren.panstar.sdk.utils.xml.XmlUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

class BaseClassesTest {

    @Test
    void levelOfAssuranceIsMatchedToTheKindOfRequest() throws InvalidInputException {
        // BUND_HOCH is at index 2 of BUND_LEVELS, so matchLoa in an eIDAS request replaces it with
        // index 2 of EIDAS_LEVELS, which is EIDAS_HIGH.
        RequestData eidas = new RequestData().useEidas();
        eidas.setLevelOfAssurance(LevelOfAssuranceType.BUND_HOCH);
        eidas.matchLoa();
        assertEquals("http://eidas.europa.eu/LoA/high", eidas.getLevelOfAssuranceRequest());

        RequestData eid = new RequestData();
        // In an eID request, EIDAS_SUBSTANTIAL is at index 1 of EIDAS_LEVELS and maps to
        // BUND_SUBSTANTIELL at the same index.
        eid.setLevelOfAssurance(LevelOfAssuranceType.EIDAS_SUBSTANTIAL);
        eid.matchLoa();
        assertEquals(LevelOfAssuranceType.BUND_SUBSTANTIELL, eid.getLevelOfAssurance());

        RequestData unmatched = new RequestData().useEidas();
        // BUND_UNDEFINED passes the guard as a national level but is not in BUND_LEVELS. indexOf
        // therefore returns -1 and matchLoa throws.
        unmatched.setLevelOfAssurance(LevelOfAssuranceType.BUND_UNDEFINED);
        assertThrows(InvalidInputException.class, unmatched::matchLoa);

        RequestData none = new RequestData();
        // With no level set, matchLoa returns at once and the requested URI stays null.
        none.matchLoa();
        assertNull(none.getLevelOfAssuranceRequest());
    }

    @Test
    void serversAreHandedOutInTurn() throws ServerNotFoundException {
        LoadbalancingConfiguration a = () -> "a";
        LoadbalancingConfiguration b = () -> "b";
        ServerChooser<LoadbalancingConfiguration> chooser = new ServerChooser<>(List.of(a, b));
        // The counter starts at 0, so the three calls take indices 0, 1 and 2 mod 2 = 0, giving a,
        // b, a.
        assertEquals(List.of(a, b, a), List.of(chooser.getNextServer(), chooser.getNextServer(), chooser.getNextServer()));
        // An empty list is accepted when the chooser is built and only refused when a server is
        // asked for.
        assertThrows(ServerNotFoundException.class, () -> new ServerChooser<>(List.of()).getNextServer());
    }

    @Test
    void brokenXmlIsRefused() {
        assertThrows(XmlException.class, () -> XmlUtils.toDocument("<a>"));
        // This document is well formed but declares a DOCTYPE. The disallow-doctype-decl feature
        // makes the parse fail, and the SAXException is wrapped in XmlException.
        assertThrows(XmlException.class, () -> XmlUtils.toDocument("<!DOCTYPE a [<!ENTITY e \"x\">]><a>&e;</a>"));
    }
}
