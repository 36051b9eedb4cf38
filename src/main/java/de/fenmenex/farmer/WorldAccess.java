package de.fenmenex.farmer;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.joml.Vector3i;

/**
 * World helper that every block read and write of the plug-in goes through. Blocks in chunks that
 * are not loaded read as index 0 (Empty) and are not written.
 */
public final class WorldAccess {

    private WorldAccess() {
    }

    public static WorldChunk getChunkIfLoaded(World world, long chunkIndex) {
        return world.getChunkIfLoaded(chunkIndex);
    }

    public static int getBlock(World world, int x, int y, int z) {
        WorldChunk chunk = getChunkIfLoaded(world, ChunkUtil.indexChunkFromBlock(x, z));
        // A block in an unloaded chunk reads as 0 here, and the lookup never loads the chunk.
        return chunk != null ? chunk.getBlock(x, y, z) : 0;
    }

    public static BlockType getBlockType(World world, Vector3i pos) {
        // For an unloaded chunk this returns the asset at index 0, not null.
        return BlockType.getAssetMap().getAsset(getBlock(world, pos.x, pos.y, pos.z));
    }

    // Returns whether the block was set: false for an unknown name or an unloaded chunk.
    public static boolean setBlock(World world, int x, int y, int z, String blockName) {
        int blockId = BlockType.getAssetMap().getIndex(blockName);
        WorldChunk chunk = getChunkIfLoaded(world, ChunkUtil.indexChunkFromBlock(x, z));
        // The code treats Integer.MIN_VALUE as an unknown name. Because of short-circuiting,
        // chunk.setBlock runs only when the id is known and the chunk is loaded.
        return blockId != Integer.MIN_VALUE && chunk != null && chunk.setBlock(x, y, z, blockId, 0);
    }

    public static boolean chunkContains(World world, Ref<ChunkStore> chunkRef, int blockId) {
        WorldChunk chunk = world.getChunkStore().getStore().getComponent(chunkRef, WorldChunk.getComponentType());
        // If the ref has no WorldChunk component, this returns false.
        return chunk != null && chunk.contains(blockId);
    }

    public static boolean breakBlock(World world, int x, int y, int z, int settings) {
        return world.breakBlock(x, y, z, settings);
    }

    public static BlockPosition getBaseBlock(World world, BlockPosition pos) {
        return world.getBaseBlock(pos);
    }
}
