/*
 * Gives each test a fresh universe: a default world with a 25 × 25 dirt floor and one player, plus
 * helpers to load, start and stop the plug-in with a config. Tests create a Host, place chests and
 * blocks, call start, and then poll with await. Closing the Host shuts the plug-in down and resets
 * the universe, so the next test begins clean.
 */
package de.fenmenex.farmer;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertTrue;

// Plays the server for one test: a world with a dirt floor at y 64 around (0, 0), a player, and
// the plug-in loaded as the server loads it, with short tick times.
class Host implements AutoCloseable {
    static final String MATURE = "*Plant_Crop_Wheat_Block_State_Definitions_StageFinal";
    /**
     * A config fragment without braces. start wraps it in braces, and tests append further keys in
     * the form ", \"key\": value".
     */
    static final String TICKS = "\"farmerTickMs\": 50, \"chestScanTickMs\": 100, \"scanRadius\": 8";

    final World world;
    final PlayerRef player;
    JavaPlugin plugin;

    Host() {
        // Clears the mods directory left behind by an earlier test, including a written recipe
        // pack.
        deleteDir(new File("mods"));
        world = Universe.reset().addWorld("default");
        // The loops cover -12 to 12 inclusive on both axes, which makes 25 × 25 dirt blocks at y
        // 64.
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) world.setBlock(x, 64, z, "Soil_Dirt");
        }
        // The player stands 3.5 blocks from a chest at the origin.
        player = Universe.get().addPlayer(world, 0.5, 65, -3.5);
    }

    // Loads, sets up and starts the plug-in; config is the body of config.json, or null for none.
    Host start(String config) throws Exception {
        // The config file is written after load, which provides the data directory, and before
        // setup and start.
        plugin = PluginManager.load();
        if (config != null) {
            Files.createDirectories(plugin.getDataDirectory());
            Files.writeString(plugin.getDataDirectory().resolve("config.json"), "{" + config + "}");
        }
        PluginManager.setup(plugin);
        PluginManager.start(plugin);
        return this;
    }

    void stop() {
        if (plugin != null) PluginManager.shutdown(plugin);
        // Clearing the field lets close run after an explicit stop without shutting the plug-in
        // down a second time.
        plugin = null;
    }

    @Override
    public void close() {
        stop();
        Universe.reset();
    }

    // A farmer chest at the position; items go into its first slots.
    SimpleItemContainer chest(int x, int y, int z, String... items) {
        world.setBlock(x, y, z, "Furniture_Farmer_Chest");
        SimpleItemContainer chest = container(x, y, z);
        // Item i goes into slot i as a stack of 5.
        for (short i = 0; i < items.length; i++) chest.setItemStackForSlot(i, new ItemStack(items[i], 5));
        return chest;
    }

    SimpleItemContainer container(int x, int y, int z) {
        ItemContainerBlock block = BlockModule.getComponent(ItemContainerBlock.getComponentType(), world, x, y, z);
        // Returns null when the block at that position has no container component.
        return block == null ? null : block.getItemContainer();
    }

    /**
     * Both ranges are inclusive, and the soil is laid at floor height y 64.
     */
    void tilled(int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) world.setBlock(x, 64, z, "Soil_Dirt_Tilled");
        }
    }

    // The NPCs of a role in the world.
    List<Ref<EntityStore>> npcs(String role) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        return store.getEntities().stream().filter(r -> {
            // Entities without an NPC component, such as the player, are skipped.
            NPCEntity npc = store.getComponent(r, NPCEntity.getComponentType());
            return npc != null && npc.getRole().getName().equals(role);
        }).collect(Collectors.toList());
    }

    // The chests that chests.json lists, as "x,y,z".
    List<String> savedChests() throws Exception {
        JsonArray chests = JsonParser.parseString(Files.readString(plugin.getDataDirectory().resolve("chests.json")))
                .getAsJsonObject().getAsJsonArray("chests");
        List<String> keys = new ArrayList<>();
        for (JsonElement e : chests) {
            JsonObject c = e.getAsJsonObject();
            // Builds keys in the same "x,y,z" form that the tests compare against.
            keys.add(c.get("x").getAsInt() + "," + c.get("y").getAsInt() + "," + c.get("z").getAsInt());
        }
        return keys;
    }

    /**
     * Checks the condition before each 20 ms sleep, so a condition that is already true returns at
     * once. The assertion fails the test only after a false check past the deadline.
     */
    static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for: " + what);
            Thread.sleep(20);
        }
    }

    static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for a plain file or a missing path, so the method deletes single
        // files too and ignores directories that do not exist.
        if (files != null) {
            for (File f : files) deleteDir(f);
        }
        dir.delete();
    }
}
