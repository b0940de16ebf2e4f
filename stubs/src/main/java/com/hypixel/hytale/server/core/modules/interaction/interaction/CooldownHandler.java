// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.modules.interaction.interaction;

/** Tracks interaction cooldowns; the stand-in's interactions have none. */
public class CooldownHandler {
}
