package com.zalderel.MusicMenu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /music editor without a selected block: the player's own test session. */
class TestEditorTest {

    @TempDir
    Path data;

    @Test
    void aPlayerWithoutAdminRightsEditsAndPlaysTheirOwnSession() throws Exception {
        try (ServerHarness server = new ServerHarness(data)) {
            server.type("/music");
            server.awaitPage("MUSIC MIXER");
            server.type("click Ch1B01");
            assertTrue(server.element("Player1", "Ch1B01").contains("\"*\""));
            server.type("type BpmField 140");
            assertTrue(server.element("Player1", "BpmField").contains("value=\"140\""));
            server.type("click PlayStopBtn");
            assertTrue(server.element("Player1", "PlayStopBtn").contains("\"STOP\""));
        }
    }
}
