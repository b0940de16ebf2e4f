// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.protocol;

/** Something the server sends to one player; the stand-in shows it as a line of text. */
@FunctionalInterface
public interface Packet {
    String describe();
}
