// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import java.util.List;

/** A page a plug-in shows a player; the player acts on its elements by id. Errors come back as text, else null. */
public interface CustomPage {

    String click(String elementId);

    String type(String elementId, String text);

    String slide(String elementId, double value);

    /** One line an element: what the player sees. */
    List<String> describe();

    /** Whether the player may close the page themselves. */
    boolean dismissable();

    /** The page is closed; it no longer answers the player. */
    void closed();
}
