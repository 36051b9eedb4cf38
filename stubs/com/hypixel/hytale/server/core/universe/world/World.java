// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// A world with its own thread: tasks run there in order, between ticks that move the game time and
// the NPCs on.
public class World {
    private static final long TICK_MS = 50;

    private final String name;
    private final UUID uuid = UUID.randomUUID();
    private final ChunkStore chunkStore = new ChunkStore(this);
    private final EntityStore entityStore = new EntityStore();
    private final WorldTimeResource time = new WorldTimeResource();
    private final ScheduledExecutorService thread;

    public World(String name) {
        this.name = name;
        entityStore.getStore().putResource(WorldTimeResource.getResourceType(), time);
        thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "World-" + name);
            t.setDaemon(true);
            return t;
        });
        thread.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void execute(Runnable task) {
        thread.execute(task);
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public Ref<EntityStore> getEntityRef(UUID entityUuid) {
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.getEntities()) {
            UUIDComponent id = store.getComponent(ref, UUIDComponent.getComponentType());
            if (id != null && id.getUuid().equals(entityUuid)) return ref;
        }
        return null;
    }

    public WorldChunk getChunkIfLoaded(long index) {
        Ref<ChunkStore> ref = chunkStore.getChunkReference(index);
        return ref == null ? null : chunkStore.getStore().getComponent(ref, WorldChunk.getComponentType());
    }

    public boolean breakBlock(int x, int y, int z, int settings) {
        WorldChunk chunk = getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z));
        return chunk != null && chunk.setBlock(x, y, z, 0, settings);
    }

    // Every block of this stand-in fills one cell, so each block is its own base.
    public BlockPosition getBaseBlock(BlockPosition position) {
        return position;
    }

    // Host side: sets a block by name, loading its chunk, and reads a block's name back.
    public void setBlock(int x, int y, int z, String blockName) {
        chunkStore.loadChunk(ChunkUtil.indexChunkFromBlock(x, z)).setBlock(x, y, z, BlockType.getAssetMap().getIndex(blockName), 0);
    }

    public String getBlockName(int x, int y, int z) {
        WorldChunk chunk = getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z));
        return chunk == null ? null : BlockType.getAssetMap().getAsset(chunk.getBlock(x, y, z)).getId();
    }

    public void shutdown() {
        thread.shutdownNow();
    }

    private void tick() {
        try {
            time.advance(TICK_MS);
            NPCPlugin.get().tick(entityStore.getStore(), TICK_MS / 1000.0);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
