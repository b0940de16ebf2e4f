/*
 * Opens the sample editor for channel 1. It checks that the editor will not open until a sound is
 * picked, that pitch buttons and the slider stay within -12 to +12 semitones, and that preview
 * plays at the chosen pitch.
 */
package com.zalderel.MusicMenu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SampleEditorTest {

    @TempDir
    Path data;

    @Test
    void pitchButtonsAndSliderStayWithinAnOctaveAndThePreviewUsesThePitch() throws Exception {
        try (ServerHarness server = new ServerHarness(data)) {
            server.type("/music");
            server.awaitPage("MUSIC MIXER");
            // No sound is picked yet, so the edit click leaves the mixer page showing.
            server.type("click Ch1EditBtn");
            assertTrue(server.pageText().contains("page MUSIC MIXER"));

            server.type("click Ch1VoicePickerBtn", "click SelectBtn00", "click Ch1EditBtn");
            assertTrue(server.pageText().contains("\"SAMPLE EDITOR - CHANNEL 1\""));
            server.type("click PitchPlusOneBtn");
            server.assertShows("PitchSemitoneDisplay", "value=\"+1\"");
            server.type("click PitchPlusOctBtn");
            server.assertShows("PitchSemitoneDisplay", "value=\"+12\"");
            // +12 minus an octave is back to 0. A second octave down reaches -12, and -1 more is
            // held there.
            server.type("click PitchMinusOctBtn");
            server.assertShows("PitchSemitoneDisplay", "value=\"0\"");
            server.type("click PitchMinusOctBtn", "click PitchMinusOneBtn");
            server.assertShows("PitchSemitoneDisplay", "value=\"-12\"");
            server.assertShows("PitchSlider", "value=\"-12\"");

            // A slider value of 20 is held at 12. The preview pitch is 2^(12/12) = 2.00, one
            // octave up.
            server.type("slide PitchSlider 20");
            server.assertShows("PitchSemitoneDisplay", "value=\"+12\"");
            server.assertShows("PitchSlider", "value=\"12\"");
            int mark = server.type("click PitchPlayBtn");
            server.await(mark, "^Player1 sound SFX_MM_Default_Kick_01 at 0.5 64.0 0.5 volume 1.00 pitch 2.00 SFX$");

            server.type("click PitchBackBtn");
            assertTrue(server.pageText().contains("page MUSIC MIXER"));
        }
    }
}
