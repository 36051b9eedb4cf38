// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

// A column of 32x32 blocks, 320 high, in ten section entities.
public class WorldChunk implements Component<ChunkStore> {
    // setBlock setting: keep the block-state entity of the block (a stage change of the same crop).
    public static final int KEEP_STATE = 1;
    private static final ComponentType<ChunkStore, WorldChunk> TYPE = new ComponentType<>(() -> null);

    private final Store<ChunkStore> store;
    private final Ref<ChunkStore>[] sections;

    @SuppressWarnings("unchecked")
    public WorldChunk(Store<ChunkStore> store) {
        this.store = store;
        sections = new Ref[10];
        for (int i = 0; i < sections.length; i++) {
            Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
            holder.putComponent(BlockSection.getComponentType(), new BlockSection());
            holder.putComponent(BlockComponentSection.getComponentType(), new BlockComponentSection());
            sections[i] = store.addEntity(holder, AddReason.SPAWN);
        }
    }

    public static ComponentType<ChunkStore, WorldChunk> getComponentType() {
        return TYPE;
    }

    public Ref<ChunkStore> getSectionReference(int y) {
        return y >= 0 && y < 320 ? sections[y >> 5] : null;
    }

    public int getBlock(int x, int y, int z) {
        Ref<ChunkStore> section = getSectionReference(y);
        return section == null ? 0 : store.getComponent(section, BlockSection.getComponentType()).get(ChunkUtil.indexBlock(x, y, z));
    }

    public boolean contains(int blockId) {
        for (Ref<ChunkStore> section : sections) {
            if (store.getComponent(section, BlockSection.getComponentType()).contains(blockId)) return true;
        }
        return false;
    }

    // Another block drops the block-state entity of the old one, unless KEEP_STATE is given; a
    // container block gets a new, empty container.
    public boolean setBlock(int x, int y, int z, int blockId, int settings) {
        Ref<ChunkStore> section = getSectionReference(y);
        BlockType type = BlockType.getAssetMap().getAsset(blockId);
        if (section == null || type == null) return false;
        int index = ChunkUtil.indexBlock(x, y, z);
        store.getComponent(section, BlockSection.getComponentType()).set(index, blockId);
        BlockComponentSection states = store.getComponent(section, BlockComponentSection.getComponentType());
        if ((settings & KEEP_STATE) == 0) {
            Ref<ChunkStore> old = states.removeBlockReference(index);
            if (old != null) store.removeEntity(old, RemoveReason.REMOVE);
        }
        if (type.getContainerSize() > 0 && states.getBlockReference(index) == null) {
            Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
            holder.putComponent(BlockModule.BlockStateInfo.getComponentType(), new BlockModule.BlockStateInfo(index, section));
            holder.putComponent(ItemContainerBlock.getComponentType(),
                    new ItemContainerBlock(new SimpleItemContainer((short) type.getContainerSize())));
            store.addEntity(holder, AddReason.SPAWN);
        }
        return true;
    }
}
