// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

/** The custom page a player has open, and how many page updates the player has not acknowledged. */
public final class PageManager {

    private CustomPage customPage;
    private int unacknowledgedUpdates;

    public synchronized CustomPage getCustomPage() {
        return customPage;
    }

    /** Shows a page in place of the open one. */
    public synchronized void openCustomPage(CustomPage page) {
        CustomPage previous = customPage;
        customPage = page;
        unacknowledgedUpdates = 0;
        if (previous != null && previous != page) previous.closed();
    }

    /** Closes the page if it is the open one; the player dismissing a page does the same. */
    public synchronized void closeCustomPage(CustomPage page) {
        if (page != null && customPage == page) {
            customPage = null;
            page.closed();
        }
    }

    public synchronized void pageUpdated() {
        unacknowledgedUpdates++;
    }

    public synchronized void clearCustomPageAcknowledgements() {
        unacknowledgedUpdates = 0;
    }
}
