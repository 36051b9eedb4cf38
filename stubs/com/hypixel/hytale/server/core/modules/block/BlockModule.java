// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class BlockModule {
    private BlockModule() {
    }

    // A component of the block-state entity at a block, or null.
    public static <T> T getComponent(ComponentType<ChunkStore, T> type, World world, int x, int y, int z) {
        ChunkStore chunkStore = world.getChunkStore();
        Ref<ChunkStore> section = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
        if (section == null) return null;
        Store<ChunkStore> store = chunkStore.getStore();
        Ref<ChunkStore> block = store.getComponent(section, BlockComponentSection.getComponentType())
                .getBlockReference(ChunkUtil.indexBlock(x, y, z));
        return block != null ? store.getComponent(block, type) : null;
    }

    // Ties a block-state entity to its block: index within the section, and the section.
    public static class BlockStateInfo implements Component<ChunkStore> {
        private static final ComponentType<ChunkStore, BlockStateInfo> TYPE = new ComponentType<>(() -> null);

        private final int index;
        private final Ref<ChunkStore> sectionRef;

        public BlockStateInfo(int index, Ref<ChunkStore> sectionRef) {
            this.index = index;
            this.sectionRef = sectionRef;
        }

        public static ComponentType<ChunkStore, BlockStateInfo> getComponentType() {
            return TYPE;
        }

        public int getIndex() {
            return index;
        }

        public Ref<ChunkStore> getSectionRef() {
            return sectionRef;
        }
    }
}
