// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.codec.builder;

import java.util.function.Supplier;

/** Creates instances of a type that an asset names by its registered type name. */
public final class BuilderCodec<T> {

    private final Supplier<T> factory;

    private BuilderCodec(Supplier<T> factory) {
        this.factory = factory;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(factory);
    }

    public T create() {
        return factory.get();
    }

    public static final class Builder<T> {
        private final Supplier<T> factory;

        private Builder(Supplier<T> factory) {
            this.factory = factory;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(factory);
        }
    }
}
