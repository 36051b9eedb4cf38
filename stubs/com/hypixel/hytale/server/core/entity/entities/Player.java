// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// The player's entity in a world.
public class Player implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>(Player::new);

    private final Inventory inventory = new Inventory();

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
