/*
 * Tests how harvested crops reach the chest: items and life essence are collected up to
 * depositThreshold and put into the chest. When the chest is full, harvesting waits until a slot
 * frees up, and items that find no room are kept for the next deposit. The chests are filled slot
 * by slot beforehand to control exactly how much room is left.
 */
package de.fenmenex.farmer;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DepositTest {

    @Test
    void theHarvestAndLifeEssenceGoIntoTheChest() throws Exception {
        try (Host host = new Host()) {
            SimpleItemContainer chest = host.chest(0, 65, 0, "Plant_Seeds_Wheat");
            host.world.setBlock(4, 65, 3, Host.MATURE);
            host.world.setBlock(-4, 65, 3, Host.MATURE);
            // A threshold of 3 means each wheat crop's 1 to 2 items plus 2 to 4 essence fill a
            // deposit on their own.
            host.start(Host.TICKS + ", \"depositThreshold\": 3");
            // Wheat gives 1 to 2 items and 2 to 4 Life Essence a crop, so each crop is one deposit.
            Host.await("two deposits", 6000, () -> chest.count("Plant_Crop_Wheat_Item") >= 2
                    && chest.count("Ingredient_Life_Essence") >= 4 && "Empty".equals(host.world.getBlockName(-4, 65, 3))
                    && "Empty".equals(host.world.getBlockName(4, 65, 3)));
            // The short wait catches any late deposit before counting. Two crops give 2 to 4 wheat
            // (2 × 1..2) and 4 to 8 essence (2 × 2..4).
            Thread.sleep(500);
            int wheat = chest.count("Plant_Crop_Wheat_Item");
            int essence = chest.count("Ingredient_Life_Essence");
            assertTrue(wheat >= 2 && wheat <= 4, "wheat " + wheat);
            assertTrue(essence >= 4 && essence <= 8, "essence " + essence);
            // The floor is plain dirt with no tilled soil, so nothing is planted and the five
            // seeds stay in the chest.
            assertEquals(5, chest.count("Plant_Seeds_Wheat"));
        }
    }

    @Test
    void aFullChestWaitsUntilASlotIsFreed() throws Exception {
        try (Host host = new Host()) {
            SimpleItemContainer chest = host.chest(0, 65, 0, "Plant_Seeds_Wheat");
            // Slot 0 holds seeds and slot 1 holds 99 wheat, and every later slot is full of stone,
            // so exactly one more wheat fits.
            chest.setItemStackForSlot((short) 1, new ItemStack("Plant_Crop_Wheat_Item", 99));
            for (short i = 2; i < chest.getCapacity(); i++) chest.setItemStackForSlot(i, new ItemStack("Rock_Stone", 100));
            host.world.setBlock(4, 65, 3, Host.MATURE);
            host.start(Host.TICKS + ", \"depositThreshold\": 1");
            Host.await("deposit into the last room", 4000, () -> chest.count("Plant_Crop_Wheat_Item") == 100);
            // The second crop must stay mature for 600 ms, six farmer ticks at 50 ms, because the
            // full chest blocks harvesting.
            host.world.setBlock(2, 65, 2, Host.MATURE);
            Thread.sleep(600);
            assertEquals(Host.MATURE, host.world.getBlockName(2, 65, 2));
            // Emptying slot 2 frees room, after which the waiting crop is harvested.
            chest.setItemStackForSlot((short) 2, null);
            Host.await("harvested after a slot was freed", 4000, () -> "Empty".equals(host.world.getBlockName(2, 65, 2)));
        }
    }

    @Test
    void whatFindsNoRoomIsCarriedToTheNextDeposit() throws Exception {
        // Carrot gives exactly one item a crop; the chest has room for the essence alone.
        BlockType.getAssetMap().registerCrop("Plant_Crop_Carrot_Block", null);
        String carrot = "*Plant_Crop_Carrot_Block_State_Definitions_StageFinal";
        try (Host host = new Host()) {
            SimpleItemContainer chest = host.chest(0, 65, 0, "Plant_Seeds_Carrot");
            // Slot 1 holds 50 essence and every slot after it is full of stone, so only essence
            // fits and the carrot item has nowhere to go.
            chest.setItemStackForSlot((short) 1, new ItemStack("Ingredient_Life_Essence", 50));
            for (short i = 2; i < chest.getCapacity(); i++) chest.setItemStackForSlot(i, new ItemStack("Rock_Stone", 100));
            host.world.setBlock(4, 65, 3, carrot);
            host.start(Host.TICKS + ", \"depositThreshold\": 1");
            Host.await("essence deposited", 4000, () -> chest.count("Ingredient_Life_Essence") > 50);
            host.world.setBlock(2, 65, 2, carrot);
            chest.setItemStackForSlot((short) 2, null);
            // Two carrots in the chest means the first, which found no room, was carried over and
            // deposited along with the second once slot 2 was freed.
            Host.await("both carrots in the chest", 4000, () -> chest.count("Plant_Crop_Carrot_Item") == 2);
        }
    }
}
