// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.codec;

import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The type names that assets may use for a base type, each with the codec that creates it. */
public final class CodecMap<T> {

    private final Map<String, BuilderCodec<? extends T>> codecs = new ConcurrentHashMap<>();

    public <S extends T> CodecMap<T> register(String typeName, Class<S> type, BuilderCodec<S> codec) {
        codecs.put(typeName, codec);
        return this;
    }

    /** A new instance of the type registered under this name, or null when none is. */
    public T create(String typeName) {
        BuilderCodec<? extends T> codec = typeName == null ? null : codecs.get(typeName);
        return codec == null ? null : codec.create();
    }
}
