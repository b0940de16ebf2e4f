// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/** A connected player: their account id, their entity and their connection. */
public class PlayerRef {

    private final UUID uuid;
    private final String username;
    private final Ref<EntityStore> reference;
    private final PacketHandler packetHandler;

    public PlayerRef(UUID uuid, String username, Ref<EntityStore> reference, PacketHandler packetHandler) {
        this.uuid = uuid;
        this.username = username;
        this.reference = reference;
        this.packetHandler = packetHandler;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    @Override
    public String toString() {
        return "PlayerRef{" + username + "}";
    }
}
