// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.math.vector.Vector3d;

public class TransformComponent {

    private volatile Vector3d position;

    public TransformComponent(Vector3d position) {
        this.position = position;
    }

    public Vector3d getPosition() {
        return position;
    }

    public void setPosition(Vector3d position) {
        this.position = position;
    }
}
