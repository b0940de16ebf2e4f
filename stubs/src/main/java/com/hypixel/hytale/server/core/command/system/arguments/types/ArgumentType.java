// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.command.system.arguments.types;

/** Turns one typed word into an argument value. */
@FunctionalInterface
public interface ArgumentType<T> {
    T parse(String word);
}
