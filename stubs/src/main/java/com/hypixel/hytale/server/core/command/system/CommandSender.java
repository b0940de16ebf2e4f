// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

/** Who typed a command: a player or the server console. */
public interface CommandSender {
    void sendMessage(Message message);
}
