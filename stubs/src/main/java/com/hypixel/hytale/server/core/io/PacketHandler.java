// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;

import java.util.function.Consumer;

/** A player's connection: what is written to it is shown as a line with the player's name in front. */
public final class PacketHandler {

    private final String playerName;
    private final Consumer<String> out;

    public PacketHandler(String playerName, Consumer<String> out) {
        this.playerName = playerName;
        this.out = out;
    }

    public void write(Packet packet) {
        out.accept(playerName + " " + packet.describe());
    }
}
