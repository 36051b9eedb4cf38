// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The block-state entities (containers, farming states) of one section, by block index.
public class BlockComponentSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockComponentSection> TYPE = new ComponentType<>(BlockComponentSection::new);

    private final Map<Integer, Ref<ChunkStore>> blocks = new ConcurrentHashMap<>();

    public static ComponentType<ChunkStore, BlockComponentSection> getComponentType() {
        return TYPE;
    }

    public Ref<ChunkStore> getBlockReference(int index) {
        return blocks.get(index);
    }

    public void putBlockReference(int index, Ref<ChunkStore> ref) {
        blocks.put(index, ref);
    }

    public Ref<ChunkStore> removeBlockReference(int index) {
        return blocks.remove(index);
    }
}
