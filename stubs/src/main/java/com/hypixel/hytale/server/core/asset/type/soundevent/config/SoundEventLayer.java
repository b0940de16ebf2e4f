// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.google.gson.annotations.SerializedName;

public class SoundEventLayer {

    @SerializedName("Files")
    private String[] files;

    public String[] getFiles() {
        return files;
    }
}
