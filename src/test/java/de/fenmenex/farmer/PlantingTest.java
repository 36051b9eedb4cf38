/*
 * Tests how the farmer plants. It picks empty tilled soil, places a tiny marker NPC over the
 * target and locks onto it, then plants the crop from its chest's seeds. Special crops go on
 * crystal soil and eternal seeds give eternal crops, and a target the farmer does not reach in
 * time is dropped so that a new scan starts.
 */
package de.fenmenex.farmer;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlantingTest {

    @Test
    void theFarmerWalksToEmptyTilledSoilAndPlantsItsCrop() throws Exception {
        try (Host host = new Host()) {
            host.chest(0, 65, 0, "Plant_Seeds_Wheat");
            // The soil sits at x 7, z 0 and is watered, so the crop should appear above it at y
            // 65.
            host.world.setBlock(7, 64, 0, "*Soil_Dirt_Tilled_State_Definitions_Watered");
            host.start(Host.TICKS);
            Host.await("marker", 3000, () -> host.npcs("FenmenexFarmerMarker").size() == 1);
            Store<EntityStore> store = host.world.getEntityStore().getStore();
            Ref<EntityStore> marker = host.npcs("FenmenexFarmerMarker").get(0);
            // The marker stands at the cell's center two blocks above the soil, and it is scaled
            // to 0.01.
            assertEquals(new Vector3d(7.5, 66, 0.5), store.getComponent(marker, TransformComponent.getComponentType()).getPosition());
            assertEquals(0.01f, store.getComponent(marker, ModelComponent.getComponentType()).getModel().getScale());
            MarkedEntitySupport marked = store.getComponent(host.npcs("FenmenexFarmer").get(0), MarkedEntitySupport.getComponentType());
            // The farmer's LockedTarget slot must hold this very marker reference.
            assertSame(marker, marked.getMarkedEntity("LockedTarget"));
            Host.await("planted", 3000, () -> "Plant_Crop_Wheat_Block".equals(host.world.getBlockName(7, 65, 0)));
        }
    }

    @Test
    void specialCropsGoOnCrystalSoilAndEternalSeedsPlantEternalCrops() throws Exception {
        try (Host host = new Host()) {
            // The tilled strip covers x 2 from z -1 to 1, and the crystal dirt lies at x -6. The
            // health seed's crop is expected on the crystal dirt, the eternal wheat on the tilled
            // strip.
            host.tilled(2, -1, 2, 1);
            host.world.setBlock(-6, 64, 0, "Soil_Dirt_Crystal");
            host.chest(0, 65, 0, "Plant_Seeds_Health1");
            host.chest(0, 65, 6, "Plant_Seeds_Wheat_Eternal");
            host.start(Host.TICKS);
            Host.await("health crop", 4000, () -> "Plant_Crop_Health1_Block".equals(host.world.getBlockName(-6, 65, 0)));
            Host.await("eternal crops", 4000, () -> "Plant_Crop_Wheat_Block_Eternal".equals(host.world.getBlockName(2, 65, 1)));
        }
    }

    @Test
    void aTargetNotReachedInTimeIsDroppedForANewScan() throws Exception {
        try (Host host = new Host()) {
            host.chest(0, 65, 0, "Plant_Seeds_Wheat");
            host.tilled(5, 0, 5, 0);
            // With a work distance of 0.5 and a 200 ms stuck timeout, the soil is expected to stay
            // unplanted while the target is dropped again and again.
            host.start(Host.TICKS + ", \"workDistance\": 0.5, \"stuckTimeoutMs\": 200");
            Set<java.util.UUID> markers = new HashSet<>();
            Store<EntityStore> store = host.world.getEntityStore().getStore();
            // Each dropped target gives a new marker, recognised by its UUID. Three different
            // UUIDs means at least two drops.
            Host.await("three markers in turn", 4000, () -> {
                for (Ref<EntityStore> m : host.npcs("FenmenexFarmerMarker")) {
                    UUIDComponent id = store.getComponent(m, UUIDComponent.getComponentType());
                    if (id != null) markers.add(id.getUuid());
                }
                return markers.size() >= 3;
            });
            // Old markers are removed, so at most one exists at a time.
            assertTrue(host.npcs("FenmenexFarmerMarker").size() <= 1);
            assertEquals("Empty", host.world.getBlockName(5, 65, 0));
        }
    }
}
