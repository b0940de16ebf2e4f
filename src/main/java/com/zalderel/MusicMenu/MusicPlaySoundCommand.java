/*
 * Registers "playsound" with one required string argument. For a player it passes that string to
 * MusicBlockService.playDebugSound and sends the returned message back with a "[MusicBox]" prefix;
 * any other sender gets a refusal.
 */
package com.zalderel.MusicMenu;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;

/**
 * /playsound &lt;sound&gt; — Plays a sound by SoundEvent id or resolved sample fragment.
 */
public class MusicPlaySoundCommand extends CommandBase {

    private final MusicBlockService service;
    /**
     * Handle for the single "sound" argument created in the constructor; get(ctx) returns the text
     * given in the current invocation.
     */
    private final RequiredArg<String> soundArg;

    public MusicPlaySoundCommand(MusicBlockService service) {
        super("playsound", "Play a test sound by SoundEvent id or sample file fragment.");
        this.service = service;
        this.soundArg = withRequiredArg("sound", "SoundEvent id or sample file fragment", ArgTypes.STRING);
    }

    @Override
    protected void executeSync(CommandContext ctx) {
        if (!ctx.isPlayer()) {
            ctx.sendMessage(Message.raw("[MusicBox] Only players can use this command."));
            return;
        }

        String soundQuery = soundArg.get(ctx);
        var player = ctx.senderAs(Player.class);
        MusicBlockService.ActionResult result = service.playDebugSound(player, soundQuery);
        // This command only adds the prefix; the wording, and whether it reports success or
        // failure, comes entirely from the service's result.
        ctx.sendMessage(Message.raw("[MusicBox] " + result.message()));
    }

}
