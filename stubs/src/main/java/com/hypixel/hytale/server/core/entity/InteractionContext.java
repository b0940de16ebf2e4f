// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Who runs an interaction and the block it targets. */
public class InteractionContext {

    private final Ref<EntityStore> entity;
    private final BlockPosition targetBlock;

    public InteractionContext(Ref<EntityStore> entity, BlockPosition targetBlock) {
        this.entity = entity;
        this.targetBlock = targetBlock;
    }

    public Ref<EntityStore> getEntity() {
        return entity;
    }

    public BlockPosition getTargetBlock() {
        return targetBlock;
    }
}
