/*
 * On its first run, this interaction looks up the interacting entity's Player component and the
 * targeted block, then passes both to the shared MusicBlockService's onMusicBlockUse. The service
 * sits in a static volatile field set by setService, so the interaction does nothing before a
 * service is set or after it is cleared with null. A missing context, an invalid entity ref or a
 * non-player entity also end it quietly; only a missing target block is logged.
 */
package com.zalderel.MusicMenu;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Custom instant interaction registered as {@code "OpenMusicMixer"}.
 * Passes the interacting player and the targeted block to the {@link MusicBlockService}.
 */
public class OpenMusicMixerInteraction extends SimpleInstantInteraction {

    /**
     * The codec declares no fields, so every configured instance is equivalent and carries no
     * settings of its own.
     */
    public static final BuilderCodec<OpenMusicMixerInteraction> CODEC = BuilderCodec.builder(
            OpenMusicMixerInteraction.class, OpenMusicMixerInteraction::new
    ).build();

    /**
     * Static service reference, set once the plugin is fully initialized.
     * The plugin class populates this during setup() and clears it in shutdown().
     */
    private static volatile MusicBlockService service;

    public static void setService(MusicBlockService musicBlockService) {
        service = musicBlockService;
    }

    @Override
    public void firstRun(InteractionType interactionType,
                         InteractionContext context,
                         CooldownHandler cooldownHandler) {
        // The volatile field is read once into a local, so a concurrent setService(null) cannot
        // make it null between this check and the later calls.
        MusicBlockService musicService = service;
        if (musicService == null) return;
        if (context == null) return;

        Ref<EntityStore> entityRef = context.getEntity();
        if (entityRef == null || !entityRef.isValid()) return;

        Store<EntityStore> store = entityRef.getStore();
        Player player = store.getComponent(entityRef, Player.getComponentType());
        if (player == null) return;

        BlockPosition target = context.getTargetBlock();
        if (target == null) {
            musicService.plugin.getLogger().atWarning()
                    .log("[MusicBox] OpenMusicMixerInteraction: targetBlock is null");
            return;
        }

        musicService.plugin.getLogger().atInfo()
                .log("[MusicBox] OpenMusicMixerInteraction fired for " + player.getDisplayName());
        musicService.onMusicBlockUse(player, target);
    }
}
