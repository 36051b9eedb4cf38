// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingData;

public class BlockType {
    private static final BlockTypeAssetMap ASSET_MAP = new BlockTypeAssetMap();

    private final String id;
    private final String parent;
    private final int containerSize;
    private final FarmingData farming;

    // parent: the type this one is a variant of; containerSize: slots of its container, 0 for none.
    public BlockType(String id, String parent, int containerSize, FarmingData farming) {
        this.id = id;
        this.parent = parent;
        this.containerSize = containerSize;
        this.farming = farming;
    }

    public static BlockTypeAssetMap getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    public String getParent() {
        return parent;
    }

    public int getContainerSize() {
        return containerSize;
    }

    public FarmingData getFarming() {
        return farming;
    }
}
