/*
 * Builds a lookup of drum kits keyed by lowercase id, reading one JSON file per id in a fixed list
 * from the classpath with Gson when constructed. A file that is missing, fails to read or parse,
 * or has no id is skipped silently. If no file supplies a "default" kit, a built-in one is added,
 * so get can always fall back to "default" for a null, blank or unknown id. The map keeps
 * insertion order, so kitIds and allKits list kits in load order, with the built-in default last
 * when it was needed.
 */
package com.zalderel.MusicMenu;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads {@link DrumKit} definitions from {@code /drumkits/<id>.json} on the
 * classpath at construction time, for each id listed in {@link #KIT_IDS}.
 */
final class DrumKitRegistry {

    /**
     * Order here sets load order and therefore the order kitIds() returns; an id with no matching
     * resource file is simply left out.
     */
    private static final String[] KIT_IDS = {
            "default", "ironclad", "nomad", "specter", "ancient",
            "surge", "atlas", "ember", "frost", "rift",
            "dune", "echo", "forge", "grove", "helix",
            "ivory", "jade", "kraken", "lumen", "matrix",
            "nova", "onyx", "pulse", "quartz", "rogue",
            "strata", "tidal", "umbra", "venom", "warden"
    };

    /**
     * Keyed by the id declared inside each JSON file, lowercased, not by the file name; if two
     * files declare the same id the later one replaces the earlier but keeps its position in
     * iteration order.
     */
    private final Map<String, DrumKit> kits = new LinkedHashMap<>();

    DrumKitRegistry(Gson gson) {
        for (String id : KIT_IDS) {
            String path = "/drumkits/" + id + ".json";
            // The stream is closed by try-with-resources, and any exception while reading or
            // parsing one file is swallowed so the remaining ids are still loaded.
            try (InputStream is = DrumKitRegistry.class.getResourceAsStream(path)) {
                if (is == null) continue;
                KitJson raw = gson.fromJson(new InputStreamReader(is, StandardCharsets.UTF_8), KitJson.class);
                if (raw == null || raw.id == null) continue;
                // A file without a sounds object gets an empty map, so DrumKit lookups on that kit
                // return null or zero instead of failing.
                Map<String, List<String>> sounds = raw.sounds != null
                        ? Collections.unmodifiableMap(raw.sounds)
                        : Map.of();
                // The name falls back to the id exactly as written in the JSON, e.g. id "Frost"
                // with no name gives id "frost" and name "Frost".
                DrumKit kit = new DrumKit(
                        raw.id.toLowerCase(),
                        raw.name != null ? raw.name : raw.id,
                        sounds
                );
                kits.put(kit.id(), kit);
            } catch (Exception ignored) {
            }
        }
        // Guarantee at least the hardcoded fallback kit is available.
        if (!kits.containsKey("default")) {
            kits.put("default", hardcodedDefault());
        }
    }

    /**
     * Lookup is case-insensitive because stored keys are lowercase; since the constructor always
     * ensures a "default" entry, this never returns null.
     */
    DrumKit get(String id) {
        if (id == null || id.isBlank()) return kits.get("default");
        DrumKit hit = kits.get(id.toLowerCase());
        return hit != null ? hit : kits.get("default");
    }

    List<String> kitIds() {
        return List.copyOf(kits.keySet());
    }

    Collection<DrumKit> allKits() {
        return Collections.unmodifiableCollection(kits.values());
    }

    /**
     * One sample per voice; several voice keys share a sample, e.g. "bd" and "kick" both map to
     * the Kick_01 sample and "hat", "perc" and "open" to Perc_01.
     */
    private static DrumKit hardcodedDefault() {
        Map<String, List<String>> s = new HashMap<>();
        s.put("kick",  List.of("SFX_MM_Default_Kick_01"));
        s.put("snare", List.of("SFX_MM_Default_Snare_01"));
        s.put("hat",   List.of("SFX_MM_Default_Perc_01"));
        s.put("hihat", List.of("SFX_MM_Default_Perc_01"));
        s.put("clap",  List.of("SFX_MM_Default_Clap_01"));
        s.put("perc",  List.of("SFX_MM_Default_Perc_01"));
        s.put("bass",  List.of("SFX_MM_Default_Bass_01"));
        s.put("sn",    List.of("SFX_MM_Default_Snare_01"));
        s.put("bd",    List.of("SFX_MM_Default_Kick_01"));
        s.put("hh",    List.of("SFX_MM_Default_Hat_01"));
        s.put("cp",    List.of("SFX_MM_Default_Clap_01"));
        s.put("crash", List.of("SFX_MM_Default_Crash_01"));
        s.put("open",  List.of("SFX_MM_Default_Perc_01"));
        s.put("fx",    List.of("SFX_MM_Default_Fx_01"));
        return new DrumKit("default", "Default", Collections.unmodifiableMap(s));
    }

    /** GSON target for JSON deserialization. */
    private static class KitJson {
        String id;
        String name;
        Map<String, List<String>> sounds;
    }
}
