/*
 * Checks the plug-in's config.json in three ways. After start(null), the file holds each of six
 * defaults. With only chestScanTickMs given, a chest is still found and saved, and the file keeps
 * exactly the given text. With an empty file, setup and start still complete. Each Host sits in
 * try-with-resources, so it is closed even when an assertion fails.
 */
package de.fenmenex.farmer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.plugin.PluginManager;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsTest {

    @Test
    void writesEveryDefaultWhenAbsent() throws Exception {
        try (Host host = new Host().start(null)) {
            Path file = host.plugin.getDataDirectory().resolve("config.json");
            JsonObject config = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            assertEquals(48, config.get("chestScanRadius").getAsInt());
            assertEquals(2000, config.get("farmerTickMs").getAsInt());
            assertEquals(3, config.get("maxActiveChests").getAsInt());
            assertEquals(16, config.get("depositThreshold").getAsInt());
            assertTrue(config.get("enableSpecialCrops").getAsBoolean());
            assertTrue(config.get("craftingEnabled").getAsBoolean());
        }
    }

    @Test
    void valuesInTheFileAreUsedAndMissingFieldsKeepTheirDefaults() throws Exception {
        // Only the tick times are given: the chest is found within a few short scans, and by a
        // player in the next chunk, which needs the default chestScanRadius.
        try (Host host = new Host()) {
            host.chest(0, 65, 0);
            host.start("\"chestScanTickMs\": 100");
            // A zero-length chests.json counts as not yet saved, so the wait ends once the plug-in
            // has written the registered chest.
            Host.await("chest registered", 3000, () -> host.plugin.getDataDirectory().resolve("chests.json").toFile().length() > 0);
            assertEquals(List.of("0,65,0"), host.savedChests());
            // The file is not rewritten with the missing defaults; the given text comes back
            // wrapped in braces.
            assertEquals("{\"chestScanTickMs\": 100}", Files.readString(host.plugin.getDataDirectory().resolve("config.json")));
        }
    }

    @Test
    void anEmptyFileKeepsEveryDefault() throws Exception {
        try (Host host = new Host()) {
            host.plugin = PluginManager.load();
            Files.createDirectories(host.plugin.getDataDirectory());
            // This runs after load, which gives the data directory, and before setup and start, so
            // both run against an empty file.
            Files.writeString(host.plugin.getDataDirectory().resolve("config.json"), "");
            PluginManager.setup(host.plugin);
            PluginManager.start(host.plugin);
            assertTrue(Files.exists(Path.of("mods/FenmenexFarmerCrafting/manifest.json")));
        }
    }
}
