// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.component;

/** Identifies one kind of component that a store keeps per entity. */
public final class ComponentType<S, T> {

    private final Class<T> type;

    public ComponentType(Class<T> type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type.getSimpleName();
    }
}
