// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import java.nio.file.Path;

/** What the host hands a plug-in it constructs. */
public record JavaPluginInit(Path dataDirectory, HytaleLogger logger, CommandRegistry commandRegistry) {
}
