// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;

public class Inventory {
    private final SimpleItemContainer storage = new SimpleItemContainer((short) 36);

    public SimpleItemContainer getStorage() {
        return storage;
    }
}
