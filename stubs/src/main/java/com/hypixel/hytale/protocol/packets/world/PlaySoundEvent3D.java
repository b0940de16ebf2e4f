// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;

import java.util.Locale;

/** Plays a loaded sound event, by its asset index, at a position. */
public class PlaySoundEvent3D implements Packet {

    public int soundEventIndex;
    public SoundCategory category;
    public Position position;
    public float volume;
    public float pitch;

    public PlaySoundEvent3D(int soundEventIndex, SoundCategory category, Position position, float volume, float pitch) {
        this.soundEventIndex = soundEventIndex;
        this.category = category;
        this.position = position;
        this.volume = volume;
        this.pitch = pitch;
    }

    @Override
    public String describe() {
        return String.format(Locale.ROOT, "sound %s at %s %s %s volume %.2f pitch %.2f %s",
                SoundEvent.getAssetMap().getId(soundEventIndex),
                position.x, position.y, position.z, volume, pitch, category);
    }
}
