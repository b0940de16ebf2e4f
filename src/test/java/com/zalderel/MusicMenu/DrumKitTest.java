/*
 * Checks drum kit lookup and sound resolution. The registry gives the default kit for unknown,
 * blank or null ids, and a kit maps a voice key and variant number to a sound id, or null for a
 * key it lacks.
 */
package com.zalderel.MusicMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DrumKitTest {

    @Test
    void unknownOrBlankKitIdsGiveTheDefaultKit() {
        DrumKitRegistry registry = new DrumKitRegistry(new Gson());
        assertEquals("default", registry.get("nope").id());
        assertEquals("default", registry.get(" ").id());
        assertEquals("SFX_MM_Default_Kick_01", registry.get(null).resolveSound("BD", 1));
    }

    @Test
    void variantsWrapAroundAndStartAtTheFirst() {
        DrumKit kit = new DrumKit("k", "K", Map.of("bd", List.of("A", "B", "C")));
        assertEquals("A", kit.resolveSound("bd", 0));
        // With three sounds, variant 5 lands on the second, "B", so counting is one-based and
        // wraps: (5 - 1) mod 3 = 1. Variant 0 still gives the first.
        assertEquals("B", kit.resolveSound("bd", 5));
        assertEquals(null, kit.resolveSound("sn", 1));
    }
}
