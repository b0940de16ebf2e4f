// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.google.gson.annotations.SerializedName;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.AssetMap;

import java.util.Map;

/** A kind of block: its id is its file name, and it names the interaction type each action runs. */
public class BlockType {

    private static final AssetMap<BlockType> ASSETS = new AssetMap<>();

    private transient String id;
    @SerializedName("Interactions")
    private Map<InteractionType, String> interactions;

    public static AssetMap<BlockType> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The registered interaction type name this block runs for an action, or null. */
    public String getInteraction(InteractionType type) {
        return interactions == null ? null : interactions.get(type);
    }
}
