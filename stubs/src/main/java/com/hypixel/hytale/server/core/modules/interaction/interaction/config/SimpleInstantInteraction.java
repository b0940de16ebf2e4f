// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

/** An interaction that completes the moment it starts. */
public abstract class SimpleInstantInteraction extends Interaction {

    public abstract void firstRun(InteractionType interactionType, InteractionContext context, CooldownHandler cooldownHandler);
}
