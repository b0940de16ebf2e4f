/*
 * Drives the mixer page with typed click, type and slide lines, then reads back each element's
 * printed line. The tests cover step toggles and fills, clamped BPM and volume fields, channel
 * muting, advanced pattern mode, channel paging and the clear dialog. Each test gets its own
 * temporary data directory and a new server with the /music page already open. The server is
 * stopped afterwards, so no block or page state carries from one test to the next.
 */
package com.zalderel.MusicMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor's main page, opened with /music. */
class EditorPageTest {

    @TempDir
    Path data;
    private ServerHarness server;

    /**
     * Waiting for the page title means the clicks that follow act on an open page rather than
     * being sent before it exists.
     */
    @BeforeEach
    void open() throws Exception {
        server = new ServerHarness(data);
        server.type("/music");
        server.awaitPage("MUSIC MIXER");
    }

    @AfterEach
    void close() {
        server.close();
    }

    @Test
    void stepButtonsToggleAndFillsArmEveryFirstSecondOrFourthStep() throws Exception {
        // B03 is the third of the sixteen step buttons, and a second click turns it off again.
        server.type("click Ch1B03");
        assertEquals("..*.............", server.steps(1));
        server.type("click Ch1B03");
        assertEquals("................", server.steps(1));
        server.type("click Ch1Fill16Btn");
        assertEquals("****************", server.steps(1));
        // A fill replaces the whole row rather than adding to it. After Fill16 has lit every step,
        // Fill08 leaves only every other one.
        server.type("click Ch1Fill08Btn");
        assertEquals("*.*.*.*.*.*.*.*.", server.steps(1));
        server.type("click Ch1Fill04Btn");
        assertEquals("*...*...*...*...", server.steps(1));
    }

    @Test
    void bpmMasterVolumeAndSwingFieldsKeepStoredValues() throws Exception {
        server.type("type BpmField 150");
        server.assertShows("BpmField", "value=\"150\"");
        // 500 is out of range and is stored as 300. Non-numeric text leaves the last stored value
        // in place.
        server.type("type BpmField 500");
        server.assertShows("BpmField", "value=\"300\"");
        server.type("type BpmField fast");
        server.assertShows("BpmField", "value=\"300\"");

        // The slider and its text field mirror each other. A typed value may carry a trailing
        // percent sign, and text that is not a number is ignored.
        server.type("slide MasterSlider 40");
        server.assertShows("MasterVolValue", "value=\"40%\"");
        server.type("type MasterVolValue 75%");
        server.assertShows("MasterSlider", "value=\"75\"");
        server.type("type MasterVolValue abc");
        server.assertShows("MasterVolValue", "value=\"75%\"");

        server.type("slide SwingSlider 30");
        server.assertShows("SwingValue", "value=\"30%\"");
    }

    @Test
    void channelVolumeSliderFieldAndMute() throws Exception {
        // A volume of zero switches the mute button to UNMUTE. Typing 50 without a percent sign
        // brings the MUTE label back.
        server.type("slide Ch1VolSlider 0");
        server.assertShows("Ch1VolValue", "value=\"0%\"");
        server.assertShows("Ch1MuteBtn", "\"UNMUTE\"");
        server.type("type Ch1VolValue 50");
        server.assertShows("Ch1VolSlider", "value=\"50\"");
        server.assertShows("Ch1MuteBtn", "\"MUTE\"");
        server.type("type Ch1VolValue loud");
        server.assertShows("Ch1VolValue", "value=\"50%\"");

        // Channel 2 starts at 100%. Muting drops it to 0%, and unmuting here shows 100% again.
        server.type("click Ch2MuteBtn");
        server.assertShows("Ch2VolValue", "value=\"0%\"");
        server.assertShows("Ch2MuteBtn", "\"UNMUTE\"");
        server.type("click Ch2MuteBtn");
        server.assertShows("Ch2VolValue", "value=\"100%\"");
    }

    @Test
    void advancedModeStoresTypedPatternsAndKeepsThemOnAnError() throws Exception {
        // Advanced mode hides the step row and shows the pattern text field in its place.
        server.type("click ModeToggle");
        server.assertShows("ModeToggle", "\"SIMPLE MODE\"");
        server.assertShows("Ch1StepRow", "hidden");
        assertFalse(server.element("Player1", "Ch1Pattern").contains("hidden"));

        // The stored text is normalised: double spaces collapse and "~" is written as "-". An
        // unclosed bracket fails to parse, so the field keeps the previous pattern.
        server.type("type Ch1Pattern bd [sn sn]  ~ hh");
        server.assertShows("Ch1Pattern", "value=\"bd [sn sn] - hh\"");
        server.type("type Ch1Pattern bd [sn");
        server.assertShows("Ch1Pattern", "value=\"bd [sn sn] - hh\"");

        // Going back to simple mode puts the atoms on consecutive steps in order, ignoring
        // grouping. bd, sn, sn, rest, hh give "***.*", and the rest of the row stays off.
        server.type("click ModeToggle");
        assertEquals("***.*...........", server.steps(1));
    }

    @Test
    void prevAndNextPageThroughTheChannelsAndCloseClosesTheEditor() throws Exception {
        // Paging relabels the on-screen slots, so Ch1 now stands for channel 9. The step clicked
        // there leaves channel 1 empty when paging back.
        server.type("click NextPageBtn");
        server.assertShows("ScrollInfo", "\"CHANNEL 9-16 / 32\"");
        server.assertShows("Ch1Label", "\"CH9\"");
        server.type("click Ch1B01", "click PrevPageBtn");
        server.assertShows("Ch1Label", "\"CH1\"");
        assertEquals("................", server.steps(1));
        // From 9-16, three Next clicks reach 25-32. The fourth cannot go past the last of the 32
        // channels.
        server.type("click NextPageBtn", "click NextPageBtn", "click NextPageBtn", "click NextPageBtn");
        server.assertShows("ScrollInfo", "\"CHANNEL 25-32 / 32\"");

        // Closing the page and then asking for it reports that no page is open.
        int mark = server.type("click CloseBtn", "page");
        server.await(mark, "^error: Player1 has no page open$");
    }

    @Test
    void clearAsksFirstAndClearsSamplesOnlyWhenTicked() throws Exception {
        // Answering No hides the confirmation and keeps the four filled steps.
        server.type("click Ch1Fill04Btn", "click ScrollDownBtn", "click ConfirmClearNo");
        server.assertShows("ConfirmClearBg", "hidden");
        assertEquals("*...*...*...*...", server.steps(1));

        // Clearing without the samples tick empties the steps but keeps the chosen sound.
        server.type("click Ch1VoicePickerBtn", "click SelectBtn00", "click ScrollDownBtn", "click ConfirmClearYes");
        assertEquals("................", server.steps(1));
        server.assertShows("Ch1VoicePickerBtn", "\"Default Kick 01\"");

        // With ClearSamplesToggle ticked, the channel's sound is reset to "Pick a sound". The
        // toggle's background reads #2a2a2a after the clear.
        server.type("click Ch1Fill04Btn", "click ScrollDownBtn", "click ClearSamplesToggle", "click ConfirmClearYes");
        assertEquals("................", server.steps(1));
        server.assertShows("Ch1VoicePickerBtn", "\"Pick a sound\"");
        assertTrue(server.element("Player1", "ClearSamplesToggle").contains("bg=#2a2a2a"));
    }
}
