package de.fenmenex.farmer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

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
}
