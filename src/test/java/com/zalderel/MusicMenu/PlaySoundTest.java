/*
 * Exercises /playsound name resolution. An exact SoundEvent id plays directly, and a fragment such
 * as "Impact_Nice_01" finds the event whose file matches. An SFX_MM_ id that is not loaded reports
 * the loaded counts and plays nothing. Other unmatched names play a chosen game sound as a
 * fallback.
 */
package com.zalderel.MusicMenu;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaySoundTest {

    @TempDir
    Path data;

    @Test
    void playsByIdOrFileFragmentAndFallsBackOnlyForGameSounds() throws Exception {
        try (ServerHarness server = new ServerHarness(data)) {
            int mark = server.type("/playsound SFX_Default_Hit");
            server.await(mark, "^Player1 chat: \\[MusicBox\\] Played sound: resolved='SFX_Default_Hit' ");
            // The sound plays at the player's position, 0.5 64.0 0.5, with volume and pitch both
            // 1.
            server.await(mark, "^Player1 sound SFX_Default_Hit at 0.5 64.0 0.5 volume 1.00 pitch 1.00 SFX$");

            mark = server.type("/playsound Impact_Nice_01");
            server.await(mark, "^Player1 sound SFX_Hatchet_T2_Impact_Nice at ");

            // The counts come from the default asset directory the harness loads. No vanilla
            // fallback is tried for SFX_MM_ ids.
            mark = server.type("/playsound SFX_MM_Missing_01");
            server.await(mark, "MM SoundEvent id not loaded: 'SFX_MM_Missing_01'\\. Loaded SoundEvents=14, SFX_MM_\\*=8\\. No vanilla fallback");
            assertFalse(server.printedAfter(mark, " sound "));

            // kick_drum and cowbell match no loaded id and get different fallback sounds.
            mark = server.type("/playsound kick_drum");
            server.await(mark, "Played fallback sound: resolved='SFX_Golem_Earth_Stomp_Impact'");
            mark = server.type("/playsound cowbell");
            server.await(mark, "Played fallback sound: resolved='SFX_Z1_Emit_Forest_Gen_Day_Winds'");
            server.await(mark, "^Player1 sound SFX_Z1_Emit_Forest_Gen_Day_Winds at ");
        }
    }
}
