// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.component;

/** A reference to one entity in a store. */
public final class Ref<S> {

    private final Store<S> store;

    Ref(Store<S> store) {
        this.store = store;
    }

    public boolean isValid() {
        return store.holds(this);
    }

    public Store<S> getStore() {
        return store;
    }
}
