// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player's entity component. An operator has every permission; other players have none. */
public class Player implements CommandSender {

    private static final ComponentType<EntityStore, Player> COMPONENT_TYPE = new ComponentType<>(Player.class);

    private final String displayName;
    private final World world;
    private final Ref<EntityStore> reference;
    private final PacketHandler connection;
    private final TransformComponent transform;
    private final PageManager pageManager = new PageManager();
    private volatile boolean operator;

    public Player(String displayName, World world, Ref<EntityStore> reference, PacketHandler connection, Vector3d position) {
        this.displayName = displayName;
        this.world = world;
        this.reference = reference;
        this.connection = connection;
        this.transform = new TransformComponent(position);
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return COMPONENT_TYPE;
    }

    public World getWorld() {
        return world;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void sendMessage(Message message) {
        connection.write(() -> "chat: " + message.getRawText());
    }

    /**
     * This stub ignores the permission name, so the operator flag alone decides the answer; the
     * game server instead checks the named permission for that player.
     */
    public boolean hasPermission(String permission) {
        return operator;
    }

    public void setOperator(boolean operator) {
        this.operator = operator;
    }

    public TransformComponent getTransformComponent() {
        return transform;
    }

    public PageManager getPageManager() {
        return pageManager;
    }
}
