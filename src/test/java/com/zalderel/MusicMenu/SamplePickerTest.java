/*
 * Tests the sample picker. Category tabs filter the rows, a search replaces the tab filter, and
 * paging shows 60 rows at a time. A preview is heard only by the player who clicked it, and
 * picking a sound sets the channel's sound, resets its pitch and writes its voice into the
 * pattern. The first test adds its own asset directory with 61 generated sound events, so one list
 * runs past a page.
 */
package com.zalderel.MusicMenu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SamplePickerTest {

    @TempDir
    Path data;

    @Test
    void tabsSearchAndPagesFilterTheRows(@TempDir Path assets) throws Exception {
        // 61 events make one more than a page of 60 rows, which gives a second page of a single
        // row.
        Files.createDirectories(assets.resolve("SoundEvents"));
        for (int i = 0; i < 61; i++) {
            Files.writeString(assets.resolve("SoundEvents").resolve(String.format("SFX_Test_%03d.json", i)),
                    "{\"Layers\": [{\"Files\": [\"Sounds/Test.ogg\"]}]}");
        }
        try (ServerHarness server = new ServerHarness(data, assets)) {
            server.type("/music");
            server.awaitPage("MUSIC MIXER");
            server.type("click Ch1VoicePickerBtn");
            // The picker opens on a tab with kicks but no snares. CatBtn2 then shows snares and
            // claps but no kick.
            String kick = server.pageText();
            assertTrue(kick.contains("\"SAMPLE PICKER - CHANNEL 1\"") && kick.contains("\"Default Kick 01\""), kick);
            assertFalse(kick.contains("Default Snare 01"), kick);

            server.type("click CatBtn2");
            String snare = server.pageText();
            assertTrue(snare.contains("\"Default Snare 01\"") && snare.contains("\"Default Clap 01\""), snare);
            assertFalse(snare.contains("Default Kick 01"), snare);

            // Typing a search marks CatBtn6 as active, bg=#a07810, and finds the clap even though
            // CatBtn0 was clicked just before.
            server.type("click CatBtn0", "type SearchField clap");
            server.assertShows("CatBtn6", "bg=#a07810");
            String search = server.pageText();
            assertTrue(search.contains("\"Default Clap 01\"") && search.contains("\"Showing 1-1 of 1\""), search);

            // CatBtn5's list holds 61 entries here. Two Page Down clicks still show 61-61, so
            // paging stops at the last page, and one Page Up returns to 1-60.
            server.type("click CatBtn5");
            assertTrue(server.pageText().contains("\"Showing 1-60 of 61\""));
            server.type("click PageDownBtn", "click PageDownBtn");
            assertTrue(server.pageText().contains("\"Showing 61-61 of 61\""));
            server.type("click PageUpBtn");
            assertTrue(server.pageText().contains("\"Showing 1-60 of 61\""));
        }
    }

    @Test
    void previewIsHeardByThatPlayerAloneAndSelectSetsTheChannelSound() throws Exception {
        try (ServerHarness server = new ServerHarness(data)) {
            // Player2 joins so the test can show that a preview is not sent to other players.
            server.type("join Player2", "/music");
            server.awaitPage("MUSIC MIXER");
            int mark = server.type("click Ch1VoicePickerBtn", "click PreviewBtn00");
            server.await(mark, "^Player1 sound SFX_MM_Default_Kick_01 at 0.5 64.0 0.5 volume 1.00 pitch 1.00 SFX$");
            assertFalse(server.printedAfter(mark, "^Player2 sound"));

            // The kick is given +1 semitone. Choosing the snare afterwards starts it at pitch 0.
            server.type("click SelectBtn00", "click Ch1EditBtn", "click PitchPlusOneBtn", "click PitchBackBtn",
                    "click Ch1VoicePickerBtn", "click CatBtn2", "click SelectBtn00");
            server.assertShows("Ch1VoicePickerBtn", "\"Default Snare 01\"");
            server.type("click Ch1B01", "click ModeToggle");
            // The step shows in advanced mode as "sn:1" followed by fifteen "-" rests, so the
            // chosen voice key and variant become the atom.
            server.assertShows("Ch1Pattern", "value=\"sn:1 - - - - - - - - - - - - - - -\"");
            server.type("click Ch1EditBtn");
            server.assertShows("PitchSemitoneDisplay", "value=\"0\"");

            // Back from the picker returns to the mixer page.
            server.type("click PitchBackBtn", "click Ch1VoicePickerBtn", "click PickerBackBtn");
            assertTrue(server.pageText().contains("page MUSIC MIXER"));
        }
    }
}
