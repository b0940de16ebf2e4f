// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.CodecMap;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import java.nio.file.Path;

/** A plug-in's main class. The host calls setup() once it is loaded and shutdown() when the server stops. */
public abstract class JavaPlugin {

    private final JavaPluginInit init;

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void shutdown() {
    }

    public HytaleLogger getLogger() {
        return init.logger();
    }

    public Path getDataDirectory() {
        return init.dataDirectory();
    }

    public CommandRegistry getCommandRegistry() {
        return init.commandRegistry();
    }

    /** Where the plug-in registers its own types for the codec of a base type. */
    public <T> CodecMap<T> getCodecRegistry(CodecMap<T> codec) {
        return codec;
    }
}
