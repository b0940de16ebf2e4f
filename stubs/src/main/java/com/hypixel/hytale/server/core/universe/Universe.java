// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The running server's worlds. */
public final class Universe {

    private static final ComponentType<EntityStore, PlayerRef> PLAYER_REF_COMPONENT_TYPE = new ComponentType<>(PlayerRef.class);
    private static volatile Universe instance;

    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    /** Starts a universe and makes it the one {@link #get()} returns. */
    public static Universe start() {
        instance = new Universe();
        return instance;
    }

    public static Universe get() {
        return instance;
    }

    public void addWorld(World world) {
        worlds.put(world.getName(), world);
    }

    public World getWorld(String name) {
        return name == null ? null : worlds.get(name);
    }

    public ComponentType<EntityStore, PlayerRef> getPlayerRefComponentType() {
        return PLAYER_REF_COMPONENT_TYPE;
    }

    public void shutdown() {
        worlds.values().forEach(World::shutdown);
    }
}
