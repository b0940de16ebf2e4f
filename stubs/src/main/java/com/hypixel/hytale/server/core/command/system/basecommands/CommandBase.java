// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A command that runs on the thread that received it, once its required arguments are given. */
public abstract class CommandBase {

    private final String name;
    private final String description;
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();

    protected CommandBase(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    protected <T> RequiredArg<T> withRequiredArg(String argName, String argDescription, ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(argName, type);
        requiredArgs.add(arg);
        return arg;
    }

    protected abstract void executeSync(CommandContext ctx);

    /** Runs the command with one word for each required argument; other word counts get the usage line. */
    public void execute(CommandSender sender, List<String> words) {
        if (words.size() != requiredArgs.size()) {
            StringBuilder usage = new StringBuilder("Usage: /" + name);
            for (RequiredArg<?> arg : requiredArgs) usage.append(" <").append(arg.getName()).append('>');
            sender.sendMessage(Message.raw(usage + " - " + description));
            return;
        }
        Map<RequiredArg<?>, Object> values = new HashMap<>();
        for (int i = 0; i < words.size(); i++) values.put(requiredArgs.get(i), requiredArgs.get(i).parse(words.get(i)));
        executeSync(new CommandContext(sender, values));
    }
}
