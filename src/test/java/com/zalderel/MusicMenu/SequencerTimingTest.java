/*
 * Plays channel 1 at 120 BPM with full swing and half master and channel volume. It times the
 * printed sound lines against the Play click, checking the first kick, the cycle length, an
 * unswung hat and a swung snare.
 */
package com.zalderel.MusicMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SequencerTimingTest {

    @TempDir
    Path data;

    @Test
    void notesFallAtTheirOffsetsForTheBpmAndSwingDelaysOnlyTheThirdSixteenth() throws Exception {
        try (ServerHarness server = new ServerHarness(data)) {
            server.type("/music");
            server.awaitPage("MUSIC MIXER");
            server.type("type BpmField 120", "slide SwingSlider 100", "slide MasterSlider 50", "slide Ch1VolSlider 50",
                    "click ModeToggle", "type Ch1Pattern bd hh sn - - - - - - - - - - - - -");
            int mark = server.type("click PlayStopBtn");
            // Polls for up to 120 × 50 ms = 6 s until three kicks, which cover two full cycles,
            // have printed.
            for (int i = 0; i < 120 && server.timesOf(mark, "Kick_01 ").size() < 3; i++) Thread.sleep(50L);
            server.await(mark, "^Player1 sound SFX_MM_Default_Kick_01 at 0.5 64.0 0.5 volume 0.25 ");

            double play = server.timesOf(mark, "fired id=PlayStopBtn").get(0);
            List<Double> kicks = server.timesOf(mark, "Kick_01 ");
            // The second kick starts a complete cycle, so the first hat and snare after it are in
            // the same cycle. At 125 ms per step, the snare is step 3 at 250 ms plus half a
            // sixteenth, 62.5, giving 312.5. Each check allows 40 ms either way.
            double kick = kicks.get(1);
            double hat = server.timesOf(mark, "Hat_01 ").stream().filter(t -> t > kick).findFirst().orElseThrow();
            double snare = server.timesOf(mark, "Snare_01 ").stream().filter(t -> t > kick).findFirst().orElseThrow();
            // 120 BPM: a 2 s cycle of 125 ms sixteenths; full swing delays step 2 by half a sixteenth.
            assertEquals(0, kicks.get(0) - play, 40);
            assertEquals(2000, kicks.get(2) - kick, 40);
            assertEquals(125, hat - kick, 40);
            assertEquals(312.5, snare - kick, 40);
        }
    }
}
