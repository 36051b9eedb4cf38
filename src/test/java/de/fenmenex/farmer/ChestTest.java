/*
 * Tests how the plug-in registers and saves farmer chests. Each test builds a Host, places blocks
 * before starting the plug-in so that its first scans see them, and then polls chests.json or the
 * NPC list until the expected state shows up. Together the tests cover chests near a player being
 * saved with their owner and world, the maxActiveChests cap, chests whose block disappears, two
 * chests in one column, and chests in a second world.
 */
package de.fenmenex.farmer;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChestTest {

    @Test
    void chestsNearAPlayerAreRegisteredAndSaved() throws Exception {
        try (Host host = new Host()) {
            host.chest(0, 65, 0);
            // A chest block in a named state variant, set directly by block name, must be
            // registered just like the plain chest at the origin.
            host.world.setBlock(5, 65, 5, "*Furniture_Farmer_Chest_State_Definitions_OpenWindow");
            host.start(Host.TICKS);
            // Both checks are needed: count returns -1 while chests.json is missing or cannot be
            // read, and the file can exist before the second chest has been added.
            Host.await("chests registered", 3000, () -> Files.exists(host.plugin.getDataDirectory().resolve("chests.json")) && count(host) == 2);
            assertTrue(host.savedChests().containsAll(List.of("0,65,0", "5,65,5")));
            String saved = Files.readString(host.plugin.getDataDirectory().resolve("chests.json"));
            assertTrue(saved.contains(host.player.getUuid().toString()));
            assertTrue(saved.contains("\"worldName\": \"default\""));
        }
    }

    @Test
    void pastTheLimitTheChestGoesBackToThePlayer() throws Exception {
        try (Host host = new Host()) {
            host.chest(0, 65, 0);
            host.chest(3, 65, 0);
            // With two chests and a cap of one, exactly one chest stays registered and the player
            // gets the limit message.
            host.start(Host.TICKS + ", \"maxActiveChests\": 1");
            Host.await("limit message", 3000, () -> !host.player.getMessages().isEmpty());
            assertEquals("Maximum farmers reached (1/1)! Farmer chest returned to inventory.", host.player.getMessages().get(0).getText());
            assertEquals(1, host.savedChests().size());
            String kept = host.savedChests().get(0);
            // Which chest is kept depends on scan order, so the test works out the other position
            // from the kept one.
            String gone = kept.equals("0,65,0") ? "3,65,0" : "0,65,0";
            String[] p = gone.split(",");
            // The returned chest's block is cleared from the world, and the next assert finds one
            // chest item in the player's storage.
            assertEquals("Empty", host.world.getBlockName(Integer.parseInt(p[0]), 65, 0));
            Player player = host.world.getEntityStore().getStore().getComponent(
                    host.world.getEntityRef(host.player.getUuid()), Player.getComponentType());
            assertEquals(1, player.getInventory().getStorage().count("Furniture_Farmer_Chest"));
        }
    }

    @Test
    void aChestWhoseBlockIsGoneIsDroppedUnlessItsChunkIsUnloaded() throws Exception {
        try (Host host = new Host()) {
            host.chest(0, 65, 0, "Plant_Seeds_Wheat");
            host.start(Host.TICKS);
            Host.await("farmer", 3000, () -> host.npcs("FenmenexFarmer").size() == 1);
            long chunk = ChunkUtil.indexChunkFromBlock(0, 0);
            host.world.getChunkStore().unloadChunk(chunk);
            // The 600 ms sleep covers about six chest scans at 100 ms. While the chunk is
            // unloaded, the chest must stay saved even though its block can no longer be read.
            Thread.sleep(600);
            assertEquals(List.of("0,65,0"), host.savedChests());
            // Only once the chest block is really replaced with dirt must the chest leave the file
            // and its farmer despawn.
            host.world.setBlock(0, 65, 0, "Soil_Dirt");
            Host.await("chest dropped", 3000, () -> count(host) == 0);
            Host.await("farmer despawned", 3000, () -> host.npcs("FenmenexFarmer").isEmpty());
        }
    }

    @Test
    void twoChestsInOneColumnAreTwoChests() throws Exception {
        try (Host host = new Host()) {
            host.chest(0, 65, 0, "Plant_Seeds_Wheat");
            // Dirt at y 68 carries the second chest at y 69, in the same x/z column as the first.
            // Chests are told apart by all three coordinates, so both get a farmer.
            host.world.setBlock(0, 68, 0, "Soil_Dirt");
            host.chest(0, 69, 0, "Plant_Seeds_Wheat");
            host.start(Host.TICKS);
            Host.await("two farmers", 3000, () -> host.npcs("FenmenexFarmer").size() == 2);
            assertTrue(host.savedChests().containsAll(List.of("0,65,0", "0,69,0")));
        }
    }

    @Test
    void aChestInASecondWorldNextToTheSameChunksIsFound() throws Exception {
        try (Host host = new Host()) {
            World second = Universe.get().addWorld("second");
            second.setBlock(0, 64, 0, "Soil_Dirt");
            second.setBlock(0, 65, 0, "Furniture_Farmer_Chest");
            Universe.get().addPlayer(second, 0.5, 65, -3.5);
            // The second world's thread is held past the first scans, so the first world scans the
            // same chunks first; it is let go between two scans, and its held scans run.
            CountDownLatch hold = new CountDownLatch(1);
            second.execute(() -> {
                try { hold.await(); } catch (InterruptedException e) {}
            });
            host.start(Host.TICKS);
            // 950 ms gives the default world about nine chest scans at 100 ms before the second
            // world is released.
            Thread.sleep(950);
            hold.countDown();
            // This task is queued after the held scans, so once it has counted down, those scans
            // have run.
            CountDownLatch scanned = new CountDownLatch(1);
            second.execute(scanned::countDown);
            scanned.await();
            // The default world has no chest here, so the one saved chest must be the second
            // world's, found even though the default world scanned the same chunk positions first.
            assertEquals(1, count(host));
        }
    }

    /**
     * Returns -1 instead of throwing while chests.json is absent or half written, so a polling
     * condition simply stays false.
     */
    private static int count(Host host) {
        try {
            return host.savedChests().size();
        } catch (Exception e) {
            return -1;
        }
    }
}
