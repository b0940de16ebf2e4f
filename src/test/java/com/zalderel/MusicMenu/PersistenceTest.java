/*
 * Runs two servers one after another on the same data directory. The first edits a block session
 * and saves a user sample. Stopping it must write the sessions file, which the second server loads
 * at setup and shows on the reopened page. A second test writes a file by hand with schemaVersion
 * 4 and expects setup to reject it and load no sessions.
 */
package com.zalderel.MusicMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceTest {

    @TempDir
    Path data;

    @Test
    void sessionsAndUserSamplesSavedAtShutdownComeBackAtTheNextSetup() throws Exception {
        // Leaving this try block stops the server, which is the point where sessions and samples
        // must be written.
        try (ServerHarness server = new ServerHarness(data)) {
            server.type("setblock 2 64 2 Music_Controller_Block", "use 2 64 2");
            server.awaitPage("MUSIC MIXER");
            // Channel 1 gets every fourth step, with BPM, master and swing moved, and its kick is
            // saved as a user sample named "Keep Me".
            server.type("click Ch1Fill04Btn", "type BpmField 90", "slide MasterSlider 40", "slide SwingSlider 25", "click Ch1VoicePickerBtn", "click SelectBtn00",
                    "click Ch1EditBtn", "click PitchSaveAsBtn", "type SaveNameInput Keep Me", "click SaveConfirmBtn");
        }
        try (ServerHarness server = new ServerHarness(data)) {
            server.await(0, "\\[MusicBox\\] Loaded 1 music sessions\\.");
            server.type("setblock 2 64 2 Music_Controller_Block", "use 2 64 2");
            server.awaitPage("MUSIC MIXER");
            assertEquals("*...*...*...*...", server.steps(1));
            server.assertShows("BpmField", "value=\"90\"");
            server.assertShows("MasterSlider", "value=\"40\"");
            server.assertShows("SwingSlider", "value=\"25\"");
            // CatBtn4 is the tab that lists a player's saved samples.
            server.type("click Ch1VoicePickerBtn", "click CatBtn4");
            assertTrue(server.pageText().contains("\"Keep Me\""));
        }
    }

    @Test
    void aFileWithAnUnsupportedSchemaVersionLoadsNothing() throws Exception {
        // This is the sessions file under the plugin's data folder. The rest of the JSON is well
        // formed, so the version number alone causes the rejection.
        Path file = data.resolve("Zalderel_MusicMenu/music-sessions.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"schemaVersion\":4,\"sessions\":[{\"blockKey\":{\"worldName\":\"default\",\"x\":2,\"y\":64,\"z\":2},"
                + "\"channels\":[{\"schemaVersion\":1,\"pattern\":\"bd\",\"volume\":1}],\"ownerId\":\"x\",\"bpm\":130,\"kitId\":\"default\"}]}");
        try (ServerHarness server = new ServerHarness(data)) {
            server.await(0, "\\[MusicBox\\] Unsupported persistence schema version: 4");
            server.await(0, "Music Box setup complete\\. sessions=0 ");
        }
    }
}
