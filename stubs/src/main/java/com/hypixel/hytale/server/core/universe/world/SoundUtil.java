// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class SoundUtil {

    private SoundUtil() {
    }

    /** Plays a sound event to one player only. */
    public static void playSoundEvent3dToPlayer(Ref<EntityStore> playerEntity, int soundEventIndex, SoundCategory category,
                                                double x, double y, double z, float volume, float pitch,
                                                Store<EntityStore> store) {
        PlayerRef playerRef = store.getComponent(playerEntity, Universe.get().getPlayerRefComponentType());
        if (playerRef == null) return;
        playerRef.getPacketHandler().write(
                new PlaySoundEvent3D(soundEventIndex, category, new Position(x, y, z), volume, pitch));
    }
}
