/*
 * Tests the /music mixer opened with no block selected, using ServerHarness text commands that
 * click, type into and read page elements by id. The tests set a step, the tempo field and
 * play/stop; check that playback sounds at the player's position and that the playhead moves; and
 * check that a voice picked from game sounds is the one that plays. Each test works on a fresh
 * harness over its own temporary data directory.
 */
package com.zalderel.MusicMenu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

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
            // The describe line of a set step contains the quoted text "*".
            assertTrue(server.element("Player1", "Ch1B01").contains("\"*\""));
            server.type("type BpmField 140");
            assertTrue(server.element("Player1", "BpmField").contains("value=\"140\""));
            server.type("click PlayStopBtn");
            assertTrue(server.element("Player1", "PlayStopBtn").contains("\"STOP\""));
        }
    }

    @Test
    void playbackSoundsAtThePlayerAndMovesThePlayhead() throws Exception {
        try (ServerHarness server = new ServerHarness(data)) {
            server.type("tp 3 70 4", "/music");
            server.awaitPage("MUSIC MIXER");
            // The mark is taken before both clicks, so the await below can match the first kick
            // sound printed once playback starts.
            int mark = server.type("click Ch1Fill04Btn", "click PlayStopBtn");
            // The position 3.0 70.0 4.0 is where tp put the player, so the sound comes from the
            // player's location.
            server.await(mark, "^Player1 sound SFX_MM_Default_Kick_01 at 3.0 70.0 4.0 ");
            // Polls up to 40 times, 50 ms apart, for about two seconds in all, until a page dump
            // shows a channel-1 step drawn as O or |.
            for (int i = 0; i < 40; i++) {
                int from = server.type("page");
                if (server.printedAfter(from, "^Player1   Ch1B\\d\\d custom-button \"[O|]\"")) return;
                Thread.sleep(50L);
            }
            fail("no playhead on channel 1");
        }
    }

    @Test
    void aPickedGameSoundStaysTheChannelVoice() throws Exception {
        try (ServerHarness server = new ServerHarness(data)) {
            server.type("/music");
            server.awaitPage("MUSIC MIXER");
            // The voice is picked and the step set before playback starts, so the first sound
            // heard already uses the picked voice.
            int mark = server.type("click Ch1VoicePickerBtn", "click CatBtn5", "click SelectBtn00",
                    "click Ch1B01", "click PlayStopBtn");
            server.await(mark, "^Player1 sound SFX_Default_Hit at ");
            // No SFX_MM_Default_Bass_01 sound may be printed after the mark once the pick has been
            // made.
            assertFalse(server.printedAfter(mark, "SFX_MM_Default_Bass_01"));
        }
    }
}
