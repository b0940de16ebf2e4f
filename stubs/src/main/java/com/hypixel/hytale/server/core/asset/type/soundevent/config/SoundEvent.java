// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.google.gson.annotations.SerializedName;
import com.hypixel.hytale.server.core.asset.AssetMap;

/** A sound the server can play: its id is its file name, and it plays the files of its layers. */
public class SoundEvent {

    private static final AssetMap<SoundEvent> ASSETS = new AssetMap<>();

    private transient String id;
    @SerializedName("Layers")
    private SoundEventLayer[] layers;

    public static AssetMap<SoundEvent> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SoundEventLayer[] getLayers() {
        return layers;
    }
}
