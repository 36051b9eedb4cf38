/*
 * Tests that a chest's farmer depends on its seeds. Seeds in any slot spawn a farmer above the
 * chest, removing them despawns it, adding them back spawns it again, and special seeds are
 * ignored while special crops are disabled.
 */
package de.fenmenex.farmer;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SeedTest {

    @Test
    void aSeedInAnySlotStartsAFarmerAndTakingItOutStopsIt() throws Exception {
        try (Host host = new Host()) {
            // The seeds sit in slot 2, behind a non-seed block and a crop item.
            SimpleItemContainer chest = host.chest(0, 65, 0, "Rock_Stone", "Plant_Crop_Wheat_Item", "Plant_Seeds_Wheat");
            host.start(Host.TICKS);
            Host.await("farmer", 3000, () -> host.npcs("FenmenexFarmer").size() == 1);
            Vector3d at = host.world.getEntityStore().getStore().getComponent(
                    host.npcs("FenmenexFarmer").get(0), TransformComponent.getComponentType()).getPosition();
            // The farmer spawns at the chest's block center, one block above it.
            assertEquals(new Vector3d(0.5, 66, 0.5), at);
            chest.setItemStackForSlot((short) 2, null);
            // The wait here is longer, at 7 s, than for spawning.
            Host.await("farmer despawned", 7000, () -> host.npcs("FenmenexFarmer").isEmpty());
            // Seeds put into slot 5 count just as well as the first ones.
            chest.setItemStackForSlot((short) 5, new ItemStack("Plant_Seeds_Wheat", 1));
            Host.await("farmer again", 3000, () -> host.npcs("FenmenexFarmer").size() == 1);
        }
    }

    @Test
    void specialSeedsAreIgnoredWhileSpecialCropsAreDisabled() throws Exception {
        try (Host host = new Host()) {
            host.chest(0, 65, 0, "Plant_Seeds_Health1");
            host.chest(8, 65, 0, "Plant_Seeds_Wheat");
            host.start(Host.TICKS + ", \"enableSpecialCrops\": false");
            Host.await("wheat farmer", 3000, () -> host.npcs("FenmenexFarmer").size() == 1);
            // The 300 ms wait gives about three more chest scans in which no second farmer may
            // appear.
            Thread.sleep(300);
            assertEquals(1, host.npcs("FenmenexFarmer").size());
            TransformComponent farmer = host.world.getEntityStore().getStore().getComponent(
                    host.npcs("FenmenexFarmer").get(0), TransformComponent.getComponentType());
            // Only the wheat chest at x 8 has a farmer, so the one farmer stands past x 4.
            assertTrue(farmer.getPosition().x() > 4);
        }
    }
}
