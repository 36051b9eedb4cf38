// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The block ids of one 32x32x32 section, and the block ticks scheduled in it.
public class BlockSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockSection> TYPE = new ComponentType<>(BlockSection::new);

    private final int[] blocks = new int[32 * 32 * 32];
    private final Map<Integer, Instant> ticks = new ConcurrentHashMap<>();

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return TYPE;
    }

    public int get(int index) {
        return blocks[index];
    }

    public void set(int index, int blockId) {
        blocks[index] = blockId;
    }

    public boolean contains(int blockId) {
        for (int b : blocks) {
            if (b == blockId) return true;
        }
        return false;
    }

    public void scheduleTick(int index, Instant gameTime) {
        ticks.put(index, gameTime);
    }

    public Instant getScheduledTick(int index) {
        return ticks.get(index);
    }
}
