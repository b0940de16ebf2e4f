/*
 * Calls the block service directly with a key for an unplaced block. It checks the 256-event limit
 * on a pattern's first cycle and the save message that counts unknown tokens.
 */
package com.zalderel.MusicMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatternRulesTest {

    @TempDir
    Path data;

    @Test
    void aFirstCycleOverTwoHundredFiftySixEventsIsRefusedAndUnknownTokensAreCounted() throws Exception {
        try (ServerHarness server = new ServerHarness(data)) {
            MusicBlockService service = server.service();
            MusicBlockService.BlockKey key = new MusicBlockService.BlockKey("default", 7, 64, 7);

            // Four runs of 64 make exactly 256 events and pass. The same runs in comma lanes plus
            // one more bd make 257 and are refused, leaving the earlier pattern stored on channel
            // 0.
            MusicBlockService.PatternApplyResult full = service.applyChannelPattern(key, 0, "bd*64 sn*64 hh*64 cp*64", "owner", false);
            assertTrue(full.success(), full.message());
            MusicBlockService.PatternApplyResult tooLong =
                    service.applyChannelPattern(key, 0, "[bd*64, sn*64, hh*64, cp*64, bd]", "owner", false);
            assertFalse(tooLong.success());
            assertEquals("Pattern too long: 257 events in first cycle (max 256).", tooLong.message());
            assertEquals("bd*64 sn*64 hh*64 cp*64", service.getChannelPattern(key, 0));

            // bd, xyz and qq are the three hits, while - and ~ are rests. xyz and qq match no
            // voice, so they are counted as unknown and will be silent. The text is still saved
            // verbatim, and the channel summary shows the count as "unk 2".
            MusicBlockService.PatternApplyResult unknown = service.applyChannelPattern(key, 1, "bd xyz qq - ~", "owner", false);
            assertEquals("Pattern saved. 3 hits in current cycle preview, 2 unknown token(s) will be silent.", unknown.message());
            assertEquals("bd xyz qq - ~", service.getChannelPattern(key, 1));
            assertTrue(service.getChannelSummaryLines(key).get(1).contains("| unk 2 |"));
        }
    }
}
