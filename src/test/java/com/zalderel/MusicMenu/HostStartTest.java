/*
 * Starts a server and waits for its setup message. It then checks that the "OpenMusicMixer"
 * interaction id is registered with the interaction codec and builds the plug-in's class, and that
 * both commands refuse to run from the console.
 */
package com.zalderel.MusicMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostStartTest {

    @TempDir
    Path data;

    @Test
    void setupRegistersTheInteractionAndBothCommands() throws Exception {
        try (ServerHarness server = new ServerHarness(data)) {
            server.await(0, "Music Box setup complete\\.");
            assertInstanceOf(OpenMusicMixerInteraction.class, Interaction.CODEC.create("OpenMusicMixer"));
            // The slice must equal exactly two lines. So each console command prints the one
            // refusal and nothing else.
            int mark = server.type("console /music", "console /playsound kick");
            String refused = "console chat: [MusicBox] Only players can use this command.";
            assertEquals(List.of(refused, refused), server.lines.subList(mark, server.lines.size()));
        }
    }
}
