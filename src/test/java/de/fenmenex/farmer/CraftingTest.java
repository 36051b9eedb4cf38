/*
 * Tests the recipe asset pack that the plug-in writes under mods at start: its manifest and chest
 * item recipe, its registration with the asset module, registering it only once across a restart,
 * and deleting it when crafting is disabled. Each test starts the plug-in through Host, whose
 * constructor clears the mods directory first, so every test begins without a pack.
 */
package de.fenmenex.farmer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.AssetModule;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CraftingTest {
    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    private static final Path PACK = Path.of("mods/FenmenexFarmerCrafting");

    @Test
    void writesAndRegistersTheRecipePack() throws Exception {
        try (Host host = new Host().start(Host.TICKS)) {
            assertTrue(Files.exists(PACK.resolve("manifest.json")));
            JsonObject item = JsonParser.parseString(Files.readString(
                    PACK.resolve("Server/Item/Items/Furniture/Farmer/Furniture_Farmer_Chest.json"))).getAsJsonObject();
            assertEquals("Farmer Chest", item.getAsJsonObject("TranslationProperties").get("Name").getAsString());
            JsonObject recipe = item.getAsJsonObject("Recipe");
            // The recipe inputs are checked by position: the small crude chest first, then wheat
            // seeds. The bench requirements are checked the same way.
            assertEquals("Furniture_Crude_Chest_Small", recipe.getAsJsonArray("Input").get(0).getAsJsonObject().get("ItemId").getAsString());
            assertEquals("Plant_Seeds_Wheat", recipe.getAsJsonArray("Input").get(1).getAsJsonObject().get("ItemId").getAsString());
            assertEquals("Fieldcraft", recipe.getAsJsonArray("BenchRequirement").get(0).getAsJsonObject().get("Id").getAsString());
            assertEquals("Workbench", recipe.getAsJsonArray("BenchRequirement").get(1).getAsJsonObject().get("Id").getAsString());
            assertNotNull(AssetModule.get().getAssetPack("de.fenmenex:FenmenexFarmerCrafting"));
            // Exactly one pack is registered, so no other pack is added alongside it.
            assertEquals(1, AssetModule.get().getAssetPacks().size());
        }
    }

    @Test
    void aSecondStartFindsThePackItWroteAndRegistersItOnce() throws Exception {
        try (Host host = new Host().start(Host.TICKS)) {
            // Stopping and starting again within the same universe leaves the written pack on
            // disk, and the second start must reuse it rather than register a second copy.
            host.stop();
            host.start(Host.TICKS);
            assertEquals(1, AssetModule.get().getAssetPacks().size());
            assertEquals(PACK, AssetModule.get().getAssetPack("de.fenmenex:FenmenexFarmerCrafting").getRoot());
        }
    }

    @Test
    void disabledCraftingRemovesThePack() throws Exception {
        try (Host host = new Host().start(Host.TICKS)) {
            host.stop();
            // The pack is still on disk after a stop, so its absence afterwards proves the
            // disabled start deleted it.
            assertTrue(Files.exists(PACK));
            host.start(Host.TICKS + ", \"craftingEnabled\": false");
            assertFalse(new File(PACK.toString()).exists());
        }
    }
}
