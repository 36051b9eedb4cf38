/*
 * Tests that farmer and marker NPCs not owned by a tracked chest are removed. This happens in
 * every world at the first scan, near a chest just before its farmer spawns, and periodically near
 * chests that already have a farmer. Stray NPCs are spawned directly through the NPC plug-in, and
 * the tests then check which references are still valid.
 */
package de.fenmenex.farmer;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CleanupTest {

    /**
     * Spawns an NPC of the given role at height 66 and returns the entity reference from the first
     * element of the result.
     */
    private static Ref<EntityStore> spawn(World world, String role, double x, double z) {
        return NPCPlugin.get().spawnEntity(world.getEntityStore().getStore(), NPCPlugin.get().getIndex(role),
                new Vector3d(x, 66, z), new Rotation3f(0, 0, 0), null, null).first();
    }

    @Test
    void theFirstScanRemovesEveryFarmerAndMarkerInEveryWorld() throws Exception {
        try (Host host = new Host()) {
            World other = Universe.get().addWorld("other");
            spawn(host.world, "FenmenexFarmer", 2, 2);
            spawn(host.world, "FenmenexFarmerMarker", 3, 2);
            // This farmer stands far from any chest, and the marker below is in another world, yet
            // the first scan must remove both.
            spawn(host.world, "FenmenexFarmer", 500, 500);
            spawn(other, "FenmenexFarmerMarker", 0, 0);
            host.chest(0, 65, 0, "Plant_Seeds_Wheat");
            host.start(Host.TICKS);
            Host.await("strays removed", 3000, () -> host.npcs("FenmenexFarmer").isEmpty()
                    && other.getEntityStore().getStore().getEntities().isEmpty());
            assertTrue(host.npcs("FenmenexFarmerMarker").isEmpty());
            // After the strays are gone, the chest at the origin still gets its own farmer.
            Host.await("own farmer", 3000, () -> host.npcs("FenmenexFarmer").size() == 1);
        }
    }

    @Test
    void beforeASpawnUntrackedNpcsNearTheChestAreRemoved() throws Exception {
        try (Host host = new Host()) {
            host.chest(0, 65, 0, "Plant_Seeds_Wheat");
            host.start(Host.TICKS);
            Host.await("first farmer", 3000, () -> host.npcs("FenmenexFarmer").size() == 1);
            Ref<EntityStore> tracked = host.npcs("FenmenexFarmer").get(0);
            // Relative to the new chest at (10, 5), the stray farmer at (8, 8) is about 3.6 blocks
            // away and the marker at (9, 8) about 3.2. The farmer at (45, 5) is 35 blocks away and
            // must survive, as must the first chest's tracked farmer.
            Ref<EntityStore> near = spawn(host.world, "FenmenexFarmer", 8, 8);
            Ref<EntityStore> marker = spawn(host.world, "FenmenexFarmerMarker", 9, 8);
            Ref<EntityStore> far = spawn(host.world, "FenmenexFarmer", 45, 5);
            host.chest(10, 65, 5, "Plant_Seeds_Wheat");
            // Three farmers means tracked, far and the new chest's farmer.
            Host.await("second farmer", 3000, () -> host.npcs("FenmenexFarmer").size() == 3 && !near.isValid());
            assertTrue(!marker.isValid() && tracked.isValid() && far.isValid());
        }
    }

    @Test
    void everyTenSecondsExtraFarmersNearAChestWithOneAreRemoved() throws Exception {
        try (Host host = new Host()) {
            host.chest(0, 65, 0, "Plant_Seeds_Wheat");
            host.start(Host.TICKS);
            Host.await("farmer", 3000, () -> host.npcs("FenmenexFarmer").size() == 1);
            Ref<EntityStore> tracked = host.npcs("FenmenexFarmer").get(0);
            // The stray at (5, 5) is about 7.1 blocks from the chest, the one at (40, 5) about
            // 40.3. Only the near one is removed.
            Ref<EntityStore> near = spawn(host.world, "FenmenexFarmer", 5, 5);
            Ref<EntityStore> far = spawn(host.world, "FenmenexFarmer", 40, 5);
            // The 12 s wait covers one full ten-second cleanup period plus slack.
            Host.await("extra farmer removed", 12000, () -> !near.isValid());
            // The remaining list must be exactly tracked and far, in the store's entity order.
            assertEquals(List.of(tracked, far), host.npcs("FenmenexFarmer"));
        }
    }
}
