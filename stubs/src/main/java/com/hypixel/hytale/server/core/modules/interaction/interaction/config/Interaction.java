// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.CodecMap;

/** Something an entity does, such as using a block. Block types name interactions by registered type. */
public abstract class Interaction {

    public static final CodecMap<Interaction> CODEC = new CodecMap<>();
}
