/*
 * An immutable snapshot of one saved pattern, with its kit, volume, pitch, selected sound and
 * usage timestamps. Each with* method returns a new copy that changes only the named fields and
 * forces schemaVersion to SCHEMA_VERSION. The editing copies stamp updatedAtEpochMs with the
 * caller's now. The playback copy stamps lastPlayedAtEpochMs instead, bumps playCount and leaves
 * updatedAtEpochMs untouched.
 */
package com.zalderel.MusicMenu;

import java.util.List;

/**
 * Represents a single music composition with pattern, audio settings, and metadata.
 */
public record Composition(
    int schemaVersion,
    String pattern,
    List<String> steps,
    int unknownTokenCount,
    String kitId,
    float volume,
    float pitchSemitones,
    String selectedSoundId,
    long createdAtEpochMs,
    long updatedAtEpochMs,
    long lastPlayedAtEpochMs,
    int playCount
) {
    /**
     * Every with* copy writes this value, so a record read with an older schemaVersion carries
     * this number after its first change of any kind.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * The caller supplies steps and unknownTokenCount already derived from the new pattern;
     * nothing here checks that the three agree with each other.
     */
    public Composition withUpdatedPattern(String pattern, List<String> steps, int unknownTokenCount, long now) {
        return new Composition(
            SCHEMA_VERSION, pattern, steps, unknownTokenCount,
            this.kitId, this.volume, this.pitchSemitones, this.selectedSoundId,
            this.createdAtEpochMs, now, this.lastPlayedAtEpochMs, this.playCount
        );
    }

    /**
     * Kit id and unknownTokenCount are replaced together while pattern and steps carry over
     * unchanged, so the caller must recount unknown tokens against the new kit.
     */
    public Composition withKitAndUnknown(String kitId, int unknownTokenCount, long now) {
        return new Composition(
            SCHEMA_VERSION, this.pattern, this.steps, unknownTokenCount,
            kitId, this.volume, this.pitchSemitones, this.selectedSoundId,
            this.createdAtEpochMs, now, this.lastPlayedAtEpochMs, this.playCount
        );
    }

    public Composition withVolume(float volume, long now) {
        return new Composition(
            SCHEMA_VERSION, this.pattern, this.steps, this.unknownTokenCount,
            this.kitId, volume, this.pitchSemitones, this.selectedSoundId,
            this.createdAtEpochMs, now, this.lastPlayedAtEpochMs, this.playCount
        );
    }

    public Composition withPitchSemitones(float pitchSemitones, long now) {
        return new Composition(
            SCHEMA_VERSION, this.pattern, this.steps, this.unknownTokenCount,
            this.kitId, this.volume, pitchSemitones, this.selectedSoundId,
            this.createdAtEpochMs, now, this.lastPlayedAtEpochMs, this.playCount
        );
    }

    /**
     * A play is not an edit: updatedAtEpochMs keeps its old value, now goes into
     * lastPlayedAtEpochMs, and playCount goes up by exactly one, e.g. 4 becomes 5.
     */
    public Composition withPlaybackEvent(long now) {
        return new Composition(
            SCHEMA_VERSION, this.pattern, this.steps, this.unknownTokenCount,
            this.kitId, this.volume, this.pitchSemitones, this.selectedSoundId,
            this.createdAtEpochMs, this.updatedAtEpochMs, now, this.playCount + 1
        );
    }

    public Composition withSelectedSoundId(String selectedSoundId, long now) {
        return new Composition(
            SCHEMA_VERSION, this.pattern, this.steps, this.unknownTokenCount,
            this.kitId, this.volume, this.pitchSemitones, selectedSoundId,
            this.createdAtEpochMs, now, this.lastPlayedAtEpochMs, this.playCount
        );
    }
}
