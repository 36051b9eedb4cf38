// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.asset.type.blocktype.config.farming;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

// One growth stage of a crop: the block that stands for it.
public class FarmingStageData {
    private final String block;

    public FarmingStageData(String block) {
        this.block = block;
    }

    public String getBlock() {
        return block;
    }

    // Sets the block of this stage, keeping the block's farming state.
    public void apply(Store<ChunkStore> store, Ref<ChunkStore> sectionRef, Ref<ChunkStore> blockRef,
                      int x, int y, int z, FarmingStageData previous) {
        WorldChunk chunk = store.getExternalData().getWorld().getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z));
        if (chunk != null) chunk.setBlock(x, y, z, BlockType.getAssetMap().getIndex(block), WorldChunk.KEEP_STATE);
    }
}
