/*
 * Drives MusicBlockService's pattern and editor-panel calls through a ServerHarness, running each
 * on the world thread with executeAndWait and then checking the chat lines printed after a saved
 * mark. With no block selected, two of the three calls print one message and the third prints
 * another. After a Music Controller Block is placed and used, the same calls save a pattern, show
 * it and clear it.
 */
package com.zalderel.MusicMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.server.core.entity.entities.Player;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The service's public calls, as another plug-in makes them on the world thread. */
class ServiceCallsTest {

    @TempDir
    Path data;

    @Test
    void patternCallsAndTheEditorPanelNeedASelectedBlock() throws Exception {
        try (ServerHarness server = new ServerHarness(data)) {
            MusicBlockService service = server.service();
            Player player = server.player("Player1");
            // The output line count before the calls; the checks below look only at lines printed
            // after it.
            int mark = server.lines.size();
            server.world().executeAndWait(() -> {
                service.setPattern(player, "bd sn");
                service.clearPattern(player);
                service.showEditorPanelForPlayer(player);
            });
            // The count must be exactly 2, so one of the three calls has to print the other
            // message checked next.
            assertEquals(2, server.lines.subList(mark, server.lines.size()).stream()
                    .filter(l -> l.equals("Player1 chat: [MusicBox] Use (F) a Music Controller Block first.")).count());
            server.await(mark, "^Player1 chat: \\[MusicBox\\] No block selected\\. Use \\(F\\) a Music Controller Block first\\.$");

            server.type("setblock 2 64 2 Music_Controller_Block", "use 2 64 2");
            server.awaitPage("MUSIC MIXER");
            // esc closes the mixer that use opened, and type returns a new mark, so the awaits
            // below match only output from the service calls that follow.
            mark = server.type("esc");
            // Even with leading and trailing spaces the pattern is counted as 2 hits, one each for
            // bd and sn.
            server.world().executeAndWait(() -> service.setPattern(player, " bd sn "));
            server.await(mark, "^Player1 chat: \\[MusicBox\\] Pattern saved\\. 2 hits in current cycle preview\\.$");
            server.world().executeAndWait(() -> service.showEditorPanelForPlayer(player));
            server.awaitPage("MUSIC MIXER");
            // Channel 1 shows sixteen steps, and the two hits fill the first two, which are drawn
            // as '*' while empty steps are '.'.
            assertEquals("**..............", server.steps(1));
            server.world().executeAndWait(() -> service.clearPattern(player));
            server.await(mark, "^Player1 chat: \\[MusicBox\\] All channels cleared\\.$");
        }
    }
}
