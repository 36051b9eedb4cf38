/*
 * Tests a restart. Stopping the plug-in despawns its farmer and marker, the saved chest with its
 * seed and owner is kept in chests.json, and a new start brings the farmer back from the file even
 * with a different player online.
 */
package de.fenmenex.farmer;

import com.hypixel.hytale.server.core.universe.Universe;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestartTest {

    @Test
    void chestsAreSavedAndTheirFarmersComeBackAfterARestart() throws Exception {
        try (Host host = new Host()) {
            host.chest(0, 65, 0, "Plant_Seeds_Wheat");
            host.start(Host.TICKS);
            Host.await("farmer", 3000, () -> host.npcs("FenmenexFarmer").size() == 1);
            // A mature crop gives the farmer a target, so a marker exists when the plug-in stops.
            host.world.setBlock(4, 65, 4, Host.MATURE);
            Host.await("marker", 3000, () -> host.npcs("FenmenexFarmerMarker").size() == 1);
            String owner = host.player.getUuid().toString();
            host.stop();
            Host.await("NPCs despawned", 3000, () -> host.npcs("FenmenexFarmer").isEmpty() && host.npcs("FenmenexFarmerMarker").isEmpty());
            host.start(Host.TICKS);
            // The file is read right after start, before any scan could rewrite it, so it shows
            // what was saved at stop.
            String saved = Files.readString(host.plugin.getDataDirectory().resolve("chests.json"));
            assertTrue(saved.contains("\"seedItemId\": \"Plant_Seeds_Wheat\""));
            // Another player is online now: the chest comes back from the file, with its owner.
            Universe.get().getPlayers().clear();
            Universe.get().addPlayer(host.world, 0.5, 65, 3.5);
            Host.await("farmer back", 3000, () -> host.npcs("FenmenexFarmer").size() == 1);
            assertEquals(List.of("0,65,0"), host.savedChests());
            assertTrue(Files.readString(host.plugin.getDataDirectory().resolve("chests.json")).contains(owner));
        }
    }
}
