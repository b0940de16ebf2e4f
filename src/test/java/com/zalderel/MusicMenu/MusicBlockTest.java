/*
 * Places a music controller block and uses it. The first test has Player1 open and edit the block,
 * then has Player2 try to use it and expects a refusal about ownership. The second test fills
 * channel 1 and presses play, expecting both players to hear the kick at the block.
 */
package com.zalderel.MusicMenu;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MusicBlockTest {

    @TempDir
    Path data;

    @Test
    void usingTheBlockOpensItsEditorAndOnlyItsOwnerMayEditIt() throws Exception {
        try (ServerHarness server = new ServerHarness(data)) {
            server.type("setblock 2 64 2 Music_Controller_Block", "use 2 64 2");
            server.awaitPage("MUSIC MIXER");
            server.type("click Ch1B01");
            // "as Player2" makes the following lines act for the second player.
            int mark = server.type("join Player2", "as Player2", "use 2 64 2");
            server.await(mark, "^Player2 chat: \\[MusicBox\\] You do not own this music block\\.$");
        }
    }

    @Test
    void aPlayedPatternSoundsAtTheBlockForEveryPlayerInTheWorld() throws Exception {
        try (ServerHarness server = new ServerHarness(data)) {
            server.type("join Player2", "setblock 2 64 2 Music_Controller_Block", "use 2 64 2");
            server.awaitPage("MUSIC MIXER");
            int mark = server.type("click Ch1Fill04Btn", "click PlayStopBtn");
            // Block 2 64 2 sounds from its centre, 2.5 64.5 2.5. Player2 never opened the block
            // yet still hears it, because playback reaches every player in the world.
            server.await(mark, "^Player1 sound SFX_MM_Default_Kick_01 at 2.5 64.5 2.5 ");
            server.await(mark, "^Player2 sound SFX_MM_Default_Kick_01 at 2.5 64.5 2.5 ");
        }
    }
}
