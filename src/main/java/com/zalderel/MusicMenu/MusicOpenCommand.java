/*
 * Registers the "music" command. A sender that is not a player gets a chat refusal, and a player
 * is handed straight to MusicBlockService.openTestEditor, so everything the editor does, including
 * any failure while opening, is handled by the service.
 */
package com.zalderel.MusicMenu;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;

/**
 * /music — Opens the full Music Box editor UI for the calling player.
 */
public class MusicOpenCommand extends CommandBase {

    private final MusicBlockService service;

    public MusicOpenCommand(MusicBlockService service) {
        super("music", "Open the Music Box editor.");
        this.service = service;
    }

    @Override
    protected void executeSync(CommandContext ctx) {
        if (!ctx.isPlayer()) {
            ctx.sendMessage(Message.raw("[MusicBox] Only players can use this command."));
            return;
        }
        var player = ctx.senderAs(Player.class);
        service.openTestEditor(player);
    }

}
