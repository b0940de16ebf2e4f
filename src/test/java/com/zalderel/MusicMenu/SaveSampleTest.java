/*
 * Saves channel 1's sound and pitch as named user samples through the sample editor's save dialog.
 * The saved samples are listed on the picker's user tab, and selecting or previewing one restores
 * its pitch. It checks default names and the cut to 32 characters. A second test prewrites 50
 * samples for Player1 in the sessions file, and a 51st save is not kept.
 */
package com.zalderel.MusicMenu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SaveSampleTest {

    @TempDir
    Path data;

    /**
     * Opens the editor on channel 1 and then its save dialog, for steps that only type a name or
     * confirm.
     */
    private static final String[] SAVE_AS = {"click Ch1EditBtn", "click PitchSaveAsBtn"};

    @Test
    void savedSamplesAreNamedListedOnTheUserTabAndSelectable() throws Exception {
        try (ServerHarness server = new ServerHarness(data)) {
            server.type("/music");
            server.awaitPage("MUSIC MIXER");
            // Three +1 clicks give +3 semitones. The sample is saved as "Deep Kick".
            server.type("click Ch1VoicePickerBtn", "click SelectBtn00", "click Ch1EditBtn",
                    "click PitchPlusOneBtn", "click PitchPlusOneBtn", "click PitchPlusOneBtn", "click PitchSaveAsBtn");
            assertTrue(server.pageText().contains("\"SAVE SAMPLE - CHANNEL 1\""));
            server.type("type SaveNameInput Deep Kick", "click SaveConfirmBtn");
            server.type(SAVE_AS);
            // Confirming with no name typed saves the sample as "My Sample 1".
            server.type("click SaveConfirmBtn");
            server.type(SAVE_AS);
            // The long name is kept as its first 32 characters, ending "to k".
            server.type("type SaveNameInput A name that is far too long to keep whole", "click SaveConfirmBtn");

            // Row 00 on the user tab is "Deep Kick", the first saved, so rows keep their save
            // order.
            server.type("click Ch1VoicePickerBtn", "click SelectBtn00", "click Ch1VoicePickerBtn", "click CatBtn4");
            String user = server.pageText();
            assertTrue(user.contains("\"Deep Kick\"") && user.contains("\"My Sample 1\"")
                    && user.contains("\"A name that is far too long to k\""), user);

            server.type("click SelectBtn00");
            server.assertShows("Ch1VoicePickerBtn", "\"Deep Kick\"");
            // The editor reopens at +3 and plays pitch 2^(3/12) ≈ 1.19.
            int mark = server.type("click Ch1EditBtn", "click PitchPlayBtn");
            server.assertShows("PitchSemitoneDisplay", "value=\"+3\"");
            server.await(mark, "^Player1 sound SFX_MM_Default_Kick_01 at .* pitch 1.19 SFX$");

            // "Deeper" is saved from Deep Kick as the fourth row. PreviewBtn03 plays it at 1.19,
            // so the pitch is carried into the new sample.
            server.type("click PitchSaveAsBtn", "type SaveNameInput Deeper", "click SaveConfirmBtn",
                    "click Ch1VoicePickerBtn", "click CatBtn4");
            mark = server.type("click PreviewBtn03");
            server.await(mark, "^Player1 sound SFX_MM_Default_Kick_01 at .* pitch 1.19 SFX$");
        }
    }

    @Test
    void aPlayerKeepsAtMostFiftySamples() throws Exception {
        StringBuilder samples = new StringBuilder();
        for (int i = 0; i < 50; i++) {
            samples.append(i == 0 ? "" : ",").append("{\"name\":\"S").append(i)
                    .append("\",\"soundId\":\"SFX_MM_Default_Kick_01\",\"kitId\":\"default\",\"voiceKey\":\"bd:1\",\"pitchSemitones\":0}");
        }
        String owner = UUID.nameUUIDFromBytes("player:Player1".getBytes(StandardCharsets.UTF_8)).toString();
        Path file = data.resolve("Zalderel_MusicMenu/music-sessions.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"schemaVersion\":3,\"sessions\":[],\"userSamples\":{\"" + owner + "\":[" + samples + "]}}");
        try (ServerHarness server = new ServerHarness(data)) {
            server.type("/music");
            server.awaitPage("MUSIC MIXER");
            server.type("click Ch1VoicePickerBtn", "click SelectBtn00");
            server.type(SAVE_AS);
            server.type("type SaveNameInput Fifty One", "click SaveConfirmBtn", "click Ch1VoicePickerBtn", "click CatBtn4");
            String user = server.pageText();
            assertTrue(user.contains("\"Showing 1-50 of 50\""), user);
            assertFalse(user.contains("Fifty One"), user);
        }
    }
}
