/*
 * Tests how the farmer harvests. Standard mature crops are broken, while eternal ones are reset
 * into their after-harvest stage with a new generation and a scheduled tick. Harvesting a mature
 * crop comes before planting empty soil, and when harvesting through stages fails, eternal crops
 * get their base block back and standard ones are cleared. Crop blocks are placed directly in
 * their final state before the plug-in starts.
 */
package de.fenmenex.farmer;

import com.hypixel.hytale.builtin.adventure.farming.states.FarmingBlock;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class HarvestTest {
    private static final String ETERNAL_MATURE = "*Plant_Crop_Wheat_Block_Eternal_State_Definitions_StageFinal";

    @Test
    void matureCropsAreBrokenOrResetIntoTheirAfterHarvestStage() throws Exception {
        try (Host host = new Host()) {
            host.chest(0, 65, 0, "Plant_Seeds_Wheat");
            host.world.setBlock(3, 65, 2, Host.MATURE);
            host.world.setBlock(-3, 65, 2, ETERNAL_MATURE);
            host.start(Host.TICKS);
            Host.await("standard crop broken", 4000, () -> "Empty".equals(host.world.getBlockName(3, 65, 2)));
            Host.await("eternal crop reset", 4000, () -> "Plant_Crop_Wheat_Block_Eternal".equals(host.world.getBlockName(-3, 65, 2)));
            // These lookups reach the block entity of the reset eternal crop. It must be in the
            // Harvested stage set, at generation 1, with a tick scheduled at its index.
            Store<ChunkStore> store = host.world.getChunkStore().getStore();
            Ref<ChunkStore> section = host.world.getChunkStore().getChunkSectionReferenceAtBlock(-3, 65, 2);
            int index = ChunkUtil.indexBlock(-3, 65, 2);
            Ref<ChunkStore> state = store.getComponent(section, BlockComponentSection.getComponentType()).getBlockReference(index);
            FarmingBlock farming = store.getComponent(state, FarmingBlock.getComponentType());
            assertEquals("Harvested", farming.getCurrentStageSet());
            assertEquals(1, farming.getGeneration());
            assertNotNull(store.getComponent(section, BlockSection.getComponentType()).getScheduledTick(index));
        }
    }

    @Test
    void harvestingComesBeforePlanting() throws Exception {
        try (Host host = new Host()) {
            host.chest(0, 65, 0, "Plant_Seeds_Wheat");
            // Both tilled strips are single cells, at x 2 and x 7 on z 0, and the only mature crop
            // stands on the farther one.
            host.tilled(2, 0, 2, 0);
            host.tilled(7, 0, 7, 0);
            host.world.setBlock(7, 65, 0, Host.MATURE);
            host.start(Host.TICKS);
            Host.await("far crop harvested", 4000, () -> "Empty".equals(host.world.getBlockName(7, 65, 0)));
            // When the far crop is gone, the nearer empty soil must still be unplanted, which
            // shows that harvesting went first.
            assertEquals("Empty", host.world.getBlockName(2, 65, 0));
            Host.await("near soil planted", 4000, () -> "Plant_Crop_Wheat_Block".equals(host.world.getBlockName(2, 65, 0)));
        }
    }

    @Test
    void aFailedHarvestGivesEternalCropsTheirBlockBackAndClearsOthers() throws Exception {
        // Their after-harvest stage set does not exist, so the harvest through stages fails.
        BlockType.getAssetMap().registerCrop("Plant_Crop_Corn_Block", "Missing");
        BlockType.getAssetMap().registerCrop("Plant_Crop_Corn_Block_Eternal", "Missing");
        try (Host host = new Host()) {
            host.chest(0, 65, 0, "Plant_Seeds_Corn");
            host.world.setBlock(3, 65, 2, "*Plant_Crop_Corn_Block_State_Definitions_StageFinal");
            host.world.setBlock(-3, 65, 2, "*Plant_Crop_Corn_Block_Eternal_State_Definitions_StageFinal");
            host.start(Host.TICKS);
            // The eternal crop is expected back as its plain eternal block, and the standard one
            // is expected to be cleared to Empty.
            Host.await("eternal crop back", 4000, () -> "Plant_Crop_Corn_Block_Eternal".equals(host.world.getBlockName(-3, 65, 2)));
            Host.await("standard crop cleared", 4000, () -> "Empty".equals(host.world.getBlockName(3, 65, 2)));
        }
    }
}
