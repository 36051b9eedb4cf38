// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// The chunks of a world; only loaded chunks answer.
public class ChunkStore {
    public static final ComponentRegistry<ChunkStore> REGISTRY = new ComponentRegistry<>();

    private final World world;
    private final Store<ChunkStore> store = new Store<>(this, this::onAdd);
    private final Map<Long, Ref<ChunkStore>> chunks = new ConcurrentHashMap<>();
    private final Set<Long> unloaded = ConcurrentHashMap.newKeySet();

    public ChunkStore(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public Store<ChunkStore> getStore() {
        return store;
    }

    public Ref<ChunkStore> getChunkReference(long index) {
        return unloaded.contains(index) ? null : chunks.get(index);
    }

    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        Ref<ChunkStore> chunk = getChunkReference(ChunkUtil.indexChunkFromBlock(x, z));
        return chunk == null ? null : store.getComponent(chunk, WorldChunk.getComponentType()).getSectionReference(y);
    }

    // The chunk at index, made when missing, and loaded.
    public WorldChunk loadChunk(long index) {
        unloaded.remove(index);
        Ref<ChunkStore> ref = chunks.computeIfAbsent(index, i -> {
            Holder<ChunkStore> holder = REGISTRY.newHolder();
            holder.putComponent(WorldChunk.getComponentType(), new WorldChunk(store));
            return store.addEntity(holder, AddReason.SPAWN);
        });
        return store.getComponent(ref, WorldChunk.getComponentType());
    }

    // The chunk keeps its blocks but no longer answers until it is loaded again.
    public void unloadChunk(long index) {
        unloaded.add(index);
    }

    // A block-state entity is filed under its block in its section.
    private void onAdd(Ref<ChunkStore> ref) {
        BlockModule.BlockStateInfo info = store.getComponent(ref, BlockModule.BlockStateInfo.getComponentType());
        if (info != null) {
            store.getComponent(info.getSectionRef(), BlockComponentSection.getComponentType()).putBlockReference(info.getIndex(), ref);
        }
    }
}
