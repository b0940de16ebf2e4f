// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class ParticleUtil {

    private ParticleUtil() {
    }

    /** Shows a particle effect to every player in the store's world. */
    public static void spawnParticleEffect(String particleSystemId, Vector3d position, Store<EntityStore> store) {
        for (PlayerRef playerRef : store.getExternalData().getWorld().getPlayerRefs()) {
            playerRef.getPacketHandler().write(() -> "particle " + particleSystemId
                    + " at " + position.getX() + " " + position.getY() + " " + position.getZ());
        }
    }
}
