// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {

    public static final ArgumentType<String> STRING = word -> word;

    private ArgTypes() {
    }
}
