// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.protocol;

public enum SoundCategory {
    SFX,
    Ambient,
    Music
}
