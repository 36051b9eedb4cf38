// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;

// The entities (players, NPCs) of a world.
public class EntityStore {
    private final Store<EntityStore> store = new Store<>(this, ref -> { });

    public Store<EntityStore> getStore() {
        return store;
    }
}
