/*
 * Tests the pattern parser and cycle renderer directly. parse builds the pattern, renderCycle
 * places one cycle's hits at offsets given as fractions of the cycle, and collectPlayableTokens
 * lists the atoms that sound. Malformed text raises IllegalArgumentException with a character
 * position.
 */
package com.zalderel.MusicMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MiniNotationTest {

    /** A cycle's hits as "token@offset" in time order. */
    private static String cycle(String pattern, int index) {
        return MusicMiniNotation.renderCycle(MusicMiniNotation.parse(pattern), index).stream()
                .map(h -> h.token() + "@" + h.offsetUnits())
                .collect(Collectors.joining(" "));
    }

    @Test
    void sequencesGroupsAndLanesShareTheCycle() {
        // A sequence splits the cycle evenly, and a bracket group splits its own slot again, so sn
        // sn share the second half at 0.5 and 0.75. Comma lanes each start at 0 and are merged in
        // time order.
        assertEquals("bd@0.0 sn@0.5", cycle("bd sn", 0));
        assertEquals("bd@0.0 sn@0.5 sn@0.75", cycle("bd [sn sn]", 0));
        assertEquals("bd@0.0 hh@0.0 hh@0.5", cycle("bd, hh hh", 0));
        assertEquals("", cycle("  ", 0));
    }

    @Test
    void restsTakeTimeButPlayNothing() {
        // Four items take a quarter each. ~ and - hold slots two and three, so sn falls at 0.75.
        // "rest" and "." are also rests and play nothing.
        assertEquals("bd@0.0 sn@0.75", cycle("bd ~ - sn", 0));
        assertEquals(List.of("bd", "sn"), MusicMiniNotation.collectPlayableTokens(MusicMiniNotation.parse("bd rest . sn")));
    }

    @Test
    void phrasesPickOneSlotPerCycle() {
        // An angle phrase picks slot cycle mod count. Cycle 5 over three slots gives 5 mod 3 = 2,
        // which is hh. In "<bd hh, sn>" at cycle 3, the first lane picks 3 mod 2 = 1, hh, and the
        // second lane has only sn. The two hits tie at 0.0 and keep lane order.
        assertEquals("bd@0.0", cycle("<bd [sn sn] hh>", 0));
        assertEquals("sn@0.0 sn@0.5", cycle("<bd [sn sn] hh>", 1));
        assertEquals("hh@0.0", cycle("<bd [sn sn] hh>", 5));
        assertEquals("hh@0.0 sn@0.0", cycle("<bd hh, sn>", 3));
    }

    @Test
    void repeatsDivideTheirSpanAndAreClampedToOneToSixtyFour() {
        // "*n" divides the atom's slot into n equal hits. 0 is raised to 1 and 100 is cut to 64.
        // Repeats chain by multiplying: *2*3 gives six.
        assertEquals("bd@0.0 bd@0.25 bd@0.5 bd@0.75", cycle("bd*4", 0));
        assertEquals("bd@0.0", cycle("bd*0", 0));
        assertEquals(64, MusicMiniNotation.renderCycle(MusicMiniNotation.parse("bd*100"), 0).size());
        assertEquals(6, MusicMiniNotation.collectPlayableTokens(MusicMiniNotation.parse("bd*2*3")).size());
    }

    @Test
    void malformedInputIsRefusedWithItsPosition() {
        // Positions are zero-based character indexes. "bd [sn" runs out at index 6, where the
        // closing bracket was expected.
        assertEquals("Expected ']' at position 6", error("bd [sn"));
        assertEquals("Expected '>' at position 6", error("<bd sn "));
        assertEquals("Expected integer after * at position 3", error("bd*x"));
        assertEquals("Expected atom at position 3", error("bd ]"));
        assertEquals("Nested angle phrases are not supported yet at position 4", error("[bd <sn>]"));
        assertEquals("Unexpected trailing input at position 8", error("<bd sn> hh"));
    }

    private static String error(String pattern) {
        return assertThrows(IllegalArgumentException.class, () -> MusicMiniNotation.parse(pattern)).getMessage();
    }
}
