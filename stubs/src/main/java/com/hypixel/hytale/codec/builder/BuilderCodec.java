// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.codec.builder;

import java.util.function.Supplier;

/** Creates instances of a type that an asset names by its registered type name. */
public final class BuilderCodec<T> {

    private final Class<T> type;
    private final Supplier<T> factory;

    private BuilderCodec(Class<T> type, Supplier<T> factory) {
        this.type = type;
        this.factory = factory;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(type, factory);
    }

    public Class<T> getType() {
        return type;
    }

    public T create() {
        return factory.get();
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final Supplier<T> factory;

        private Builder(Class<T> type, Supplier<T> factory) {
            this.type = type;
            this.factory = factory;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(type, factory);
        }
    }
}
