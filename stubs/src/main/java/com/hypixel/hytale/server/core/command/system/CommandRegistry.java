// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The server's commands by name. */
public final class CommandRegistry {

    private final Map<String, CommandBase> commands = new ConcurrentHashMap<>();

    public void registerCommand(CommandBase command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    /** Runs a typed command line, given without its leading slash. */
    public void dispatch(CommandSender sender, String line) {
        List<String> words = Arrays.asList(line.trim().split("\\s+"));
        CommandBase command = commands.get(words.get(0).toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: /" + words.get(0)));
            return;
        }
        command.execute(sender, words.subList(1, words.size()));
    }
}
