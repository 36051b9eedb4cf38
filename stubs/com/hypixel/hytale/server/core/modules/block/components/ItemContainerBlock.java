// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.modules.block.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

// The items of a container block.
public class ItemContainerBlock implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, ItemContainerBlock> TYPE = new ComponentType<>(() -> null);

    private final SimpleItemContainer itemContainer;

    public ItemContainerBlock(SimpleItemContainer itemContainer) {
        this.itemContainer = itemContainer;
    }

    public static ComponentType<ChunkStore, ItemContainerBlock> getComponentType() {
        return TYPE;
    }

    public SimpleItemContainer getItemContainer() {
        return itemContainer;
    }
}
