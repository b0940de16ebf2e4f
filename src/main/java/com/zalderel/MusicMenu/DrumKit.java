package com.zalderel.MusicMenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * In-memory representation of a drum kit.
 *
 * <p>Each voice key maps to one or more sample IDs, such as {@code SFX_MM_Default_Kick_01}.
 */
record DrumKit(
        String id,
        String name,
        Map<String, List<String>> sounds
) {
    /**
     * Resolves a voice token to a concrete sample id.
     *
     * @param voice   pattern voice key (e.g. {@code "bd"}, {@code "kick"})
     * @param variant 1-based variant number; values beyond the list wrap around
     * @return sample id, or {@code null} if the voice is not present
     */
    String resolveSound(String voice, int variant) {
        // The voice is lowercased before lookup, so keys stored with capitals never match here.
        // The voice must not be null.
        List<String> list = sounds.get(voice.toLowerCase());
        if (list == null || list.isEmpty()) return null;
        // A variant of 0 or below clamps to the first sample. Variant 5 on a 3-item list gives
        // index 4 % 3 = 1, the second sample.
        int idx = Math.max(0, variant - 1) % list.size();
        return list.get(idx);
    }

    /**
     * Returns how many variants exist for a given voice key.
     */
    int variantCount(String voice) {
        List<String> list = sounds.get(voice.toLowerCase());
        return list == null ? 0 : list.size();
    }

    /**
     * Returns all voice keys that have at least one sound defined, sorted
     * alphabetically.
     */
    List<String> voices() {
        List<String> voices = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : sounds.entrySet()) {
            List<String> samples = entry.getValue();
            if (samples != null && !samples.isEmpty()) {
                // Keys are lowercased before sorting, and the returned list is immutable.
                voices.add(entry.getKey().toLowerCase());
            }
        }
        voices.sort(Comparator.naturalOrder());
        return List.copyOf(voices);
    }
}
