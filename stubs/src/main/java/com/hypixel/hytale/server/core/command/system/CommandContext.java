// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.entity.entities.Player;

import java.util.Map;

/** One run of a command: who sent it and its parsed arguments. */
public final class CommandContext {

    private final CommandSender sender;
    private final Map<RequiredArg<?>, Object> arguments;

    public CommandContext(CommandSender sender, Map<RequiredArg<?>, Object> arguments) {
        this.sender = sender;
        this.arguments = arguments;
    }

    public boolean isPlayer() {
        return sender instanceof Player;
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }

    public <T> T senderAs(Class<T> type) {
        return type.cast(sender);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> argument) {
        return (T) arguments.get(argument);
    }
}
