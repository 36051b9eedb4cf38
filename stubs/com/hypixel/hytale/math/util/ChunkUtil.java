// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.math.util;

// Chunks are columns of 32x32 blocks, 320 high, cut into sections of 32 blocks.
public final class ChunkUtil {
    private ChunkUtil() {
    }

    public static int chunkCoordinate(int block) {
        return block >> 5;
    }

    public static long indexChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public static long indexChunkFromBlock(int x, int z) {
        return indexChunk(chunkCoordinate(x), chunkCoordinate(z));
    }

    // Index of a block within its section.
    public static int indexBlock(int x, int y, int z) {
        return ((y & 31) << 10) | ((z & 31) << 5) | (x & 31);
    }
}
