/*
 * Runs farming NPCs tied to special chest blocks, with two timers on the server's shared scheduled
 * executor. The chest-scan timer finds farmer chests near online players and records them in
 * activeChests, keyed by packed position. The farmer timer moves each chest through a state
 * machine: wait for a known seed in the chest, spawn a farmer NPC, find a mature crop or free
 * ground within the work radius, plant or harvest there, carry the produce and put it back in the
 * chest. The timers only queue work; block and entity changes run on each world's thread through
 * world.execute. activeChests is the shared state, saved to chests.json and reloaded in start()
 * after the crop tables and block ID sets are built. At each target a marker NPC is spawned and
 * set as the farmer's locked target.
 */
package de.fenmenex.farmer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.builtin.adventure.farming.states.FarmingBlock;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingData;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingStageData;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import it.unimi.dsi.fastutil.Pair;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * The server calls setup() first, which loads the config and writes or deletes the crafting pack.
 * start() then resolves block and role IDs, loads saved chests and starts both timers. shutdown()
 * saves the chests and despawns every tracked NPC.
 */
public class FenmenexFarmer extends JavaPlugin {

    // ========== Config ==========

    private static class FarmerConfig {
        /**
         * Not read by any code; Gson writes it into config.json with the other fields.
         */
        String _info = "FenmenexFarmer v3.0.0 - Chest-based Farming NPC";
        /**
         * Half-width in blocks of the cube searched around the farmer for crops and ground. It
         * applies to x and z, and to y before clamping to the world height.
         */
        int scanRadius = 16;
        /**
         * Block distance around each online player. It is turned into a range of chunks in
         * scanChestsAroundPosition.
         */
        int chestScanRadius = 48;
        /**
         * Both the first delay and the period of the farmer timer. It is read only once, when
         * start() schedules the timer.
         */
        int farmerTickMs = 2000;
        int chestScanTickMs = 5000;
        /**
         * Distance in blocks from the farmer to the centre of the target block that counts as
         * arrival. The chest gets one extra block.
         */
        float workDistance = 3.5f;
        /**
         * Limit per owner, counted through playerChestKeys. A chest found beyond it is removed and
         * handed back as an item.
         */
        int maxActiveChests = 3;
        /**
         * Milliseconds a move to a crop or ground target may take before the farmer drops it and
         * scans again.
         */
        int stuckTimeoutMs = 30000;
        /**
         * Milliseconds the walk back to the chest may take before the farmer is teleported next to
         * it.
         */
        int returnTimeoutMs = 60000;
        /**
         * Number of carried items, harvest plus essence, at which the farmer stops harvesting and
         * returns to deposit.
         */
        int depositThreshold = 16;
        /**
         * Chebyshev distance on x and z from the chest. Any column farther than this is skipped by
         * the block searches, whatever the farmer's position.
         */
        int maxWorkRadius = 32;
        /**
         * When false, special seeds in a chest are not accepted and only standard mature block IDs
         * are searched for harvesting.
         */
        boolean enableSpecialCrops = true;
        /**
         * Chooses in setup() between writing the crafting pack and deleting its folder.
         */
        boolean craftingEnabled = true;
    }

    // ========== Crop Data ==========

    private static class CropMapping {
        String seedItemId;              // "Plant_Seeds_Wheat"
        String cropBlockName;           // "Plant_Crop_Wheat_Block"
        /**
         * Special crops are matched by a named mature block, while standard and eternal crops are
         * matched by their final-stage state ID.
         */
        boolean isSpecial;
        boolean isEternal;              // puts the crop block back instead of breaking it
        String matureBlockName;   // special crops: mature block name (e.g. "Plant_Crop_Health1")
        /**
         * Stays -1 when the block name does not resolve. Such a mapping is then never added to
         * seedToMapping, so its seed is not accepted from a chest.
         */
        int matureBlockId = -1;   // resolved at startup
        String harvestItemId;     // e.g. "Plant_Crop_Wheat_Item"
        /**
         * Inclusive range. processHarvestingState credits harvestMin plus a random offset of up to
         * harvestMax - harvestMin.
         */
        int harvestMin = 1;
        int harvestMax = 1;
        String essenceItemId;     // "Ingredient_Life_Essence" for standard crops, null for special crops
        /**
         * With the default 0..0, or with a null essenceItemId, no essence is credited, because
         * harvesting requires essenceMax > 0.
         */
        int essenceMin = 0;
        int essenceMax = 0;
        String groundBlockName;   // null = Soil_Dirt_Tilled (standard)
        /**
         * Filled by resolveAllCropIds. For a null groundBlockName it copies farmlandIds, so
         * resolveFarmlandIds must run first.
         */
        final IntOpenHashSet groundBlockIds = new IntOpenHashSet(); // resolved ground block IDs for this crop
    }

    /**
     * Used only to roll harvest and essence amounts.
     */
    private final java.util.Random random = new java.util.Random();
    /**
     * Order matters: addEternal copies from the first mapping with the matching base seed, so
     * standard crops must be added before their eternal variants.
     */
    private final List<CropMapping> allCropMappings = new ArrayList<>(); // all registered crops
    /**
     * Maps a resolved mature block ID to its crop. Harvesting uses it to credit the yield of the
     * crop actually found, which can differ from the chest's seed.
     */
    private final Map<Integer, CropMapping> matureIdToMapping = new HashMap<>();
    /**
     * Contains only mappings whose mature block resolved. It is how chest contents are recognized
     * as seeds and how saved seeds are restored.
     */
    private final Map<String, CropMapping> seedToMapping = new HashMap<>();
    // All mature block IDs = standard crops + special crops
    private final IntOpenHashSet allMatureIds = new IntOpenHashSet();
    /**
     * Subset of allMatureIds holding the standard and eternal crops. It is searched when special
     * crops are disabled.
     */
    private final IntOpenHashSet standardMatureIds = new IntOpenHashSet();
    // Farmland block IDs
    private final IntOpenHashSet farmlandIds = new IntOpenHashSet();
    // Empty block IDs (Air/Empty)
    private final IntOpenHashSet emptyBlockIds = new IntOpenHashSet();

    // ========== Chest Persistence ==========

    private static class ChestRecord {
        /**
         * Block coordinates of the chest. They are fed back into posKey on load, so a restored
         * chest gets the same key a fresh scan would compute.
         */
        int x, y, z;
        String ownerUuid;     // owner UUID as string
        String seedItemId;    // crop seed type
        String worldName;     // world name for restoring the world reference after server restart
    }

    /**
     * Root object of chests.json. Gson maps it to an object holding one "chests" array.
     */
    private static class ChestDataFile {
        List<ChestRecord> chests = new ArrayList<>();
    }

    // Track chests per player for max limit
    private final ConcurrentHashMap<UUID, Set<Long>> playerChestKeys = new ConcurrentHashMap<>();

    /**
     * Rewrites chests.json as a whole from the current activeChests. Only position, owner, seed
     * and world name are stored; state, carried items and NPC UUIDs are not. It is called when a
     * chest is added, removed or bound to a world, and at shutdown.
     */
    private void saveChests() {
        try {
            ChestDataFile data = new ChestDataFile();
            for (Map.Entry<Long, ChestData> e : activeChests.entrySet()) {
                ChestData cd = e.getValue();
                ChestRecord r = new ChestRecord();
                r.x = cd.chestX;
                r.y = cd.chestY;
                r.z = cd.chestZ;
                r.ownerUuid = cd.ownerUuid != null ? cd.ownerUuid.toString() : null;
                // A chest with no crop chosen is stored with a null seed and reloads with no crop.
                r.seedItemId = cd.cropMapping != null ? cd.cropMapping.seedItemId : null;
                r.worldName = cd.worldName;
                data.chests.add(r);
            }
            Path file = getDataDirectory().resolve("chests.json");
            // Creates the data directory first, so the write also works on the very first save.
            Files.createDirectories(getDataDirectory());
            // Encodes with the platform default charset, the same one loadChests uses to decode.
            Files.write(file, gson.toJson(data).getBytes());
        } catch (Exception e) {}
    }

    /**
     * Rebuilds activeChests from chests.json. World references are not resolved here;
     * scanForChests later matches worldName against the loaded worlds. A chest without a world is
     * skipped by both timers until then.
     */
    private void loadChests() {
        Path file = getDataDirectory().resolve("chests.json");
        try {
            // A missing file means there is nothing to restore, as on a first run.
            if (!Files.exists(file)) return;
            String json = new String(Files.readAllBytes(file));
            ChestDataFile data = gson.fromJson(json, ChestDataFile.class);
            if (data == null || data.chests == null) return;
            for (ChestRecord r : data.chests) {
                // Uses the same posKey as the scan, so when the scan meets a restored chest it
                // finds the existing entry instead of adding a second one.
                long key = posKey(r.x, r.y, r.z);
                ChestData cd = new ChestData();
                cd.chestX = r.x;
                cd.chestY = r.y;
                cd.chestZ = r.z;
                cd.worldName = r.worldName;
                // A malformed owner string throws here and ends the loop through the outer catch,
                // so the records after it are not loaded.
                cd.ownerUuid = r.ownerUuid != null ? UUID.fromString(r.ownerUuid) : null;
                if (r.seedItemId != null) {
                    // An unknown seed, or one whose mature block did not resolve, leaves
                    // cropMapping null.
                    cd.cropMapping = seedToMapping.get(r.seedItemId);
                }
                // Every restored chest starts out waiting. checkChestForSeed then chooses the crop
                // again from what the chest holds, replacing the restored cropMapping.
                cd.state = FarmerState.WAITING_FOR_SEED;
                // State, inventory, targets will be initialized on first tick
                activeChests.put(key, cd);
                // Restored chests count toward the owner's limit from the start.
                trackChestOwner(cd.ownerUuid, key);
            }
        } catch (Exception e) {}
    }

    /**
     * Records a chest under its owner. The sets are concurrent because tasks on several world
     * threads and the scan timer all reach this map. A null owner is not tracked, so such chests
     * count toward no limit.
     */
    private void trackChestOwner(UUID ownerUuid, long chestKey) {
        if (ownerUuid == null) return;
        playerChestKeys.computeIfAbsent(ownerUuid, k -> ConcurrentHashMap.newKeySet()).add(chestKey);
    }

    /**
     * Drops the owner's entry when the last chest goes, so the map holds no owners with zero
     * chests. Count lookups return 0 either way.
     */
    private void untrackChestOwner(UUID ownerUuid, long chestKey) {
        if (ownerUuid == null) return;
        Set<Long> keys = playerChestKeys.get(ownerUuid);
        if (keys != null) {
            keys.remove(chestKey);
            if (keys.isEmpty()) playerChestKeys.remove(ownerUuid);
        }
    }

    /**
     * Number of chests currently tracked for the owner. A null owner or an owner with no entry
     * gives 0.
     */
    private int getPlayerChestCount(UUID ownerUuid) {
        if (ownerUuid == null) return 0;
        Set<Long> keys = playerChestKeys.get(ownerUuid);
        return keys != null ? keys.size() : 0;
    }

    // ========== Chest Data ==========

    private enum FarmerState {
        /**
         * No NPC exists in this state; each farmer tick queues a check of the chest for a seed.
         */
        WAITING_FOR_SEED,
        /**
         * Searches for a mature crop first and for free ground second, then picks a target and a
         * movement state.
         */
        SCANNING,
        MOVING_TO_PLANT,
        PLANTING,
        MOVING_TO_HARVEST,
        HARVESTING,
        /**
         * Has its own timeout, returnTimeoutMs. When it runs out, the farmer is teleported instead
         * of sent back to scanning.
         */
        MOVING_TO_CHEST,
        DEPOSITING,
        /**
         * Each farmer tick checks whether the chest has an empty slot again. No NPC work runs in
         * this state.
         */
        CHEST_FULL,
        /**
         * Reached when a scan finds nothing. Each tick in this state repeats the same search.
         */
        IDLE
    }

    /**
     * Runtime state of one farmer chest. Tasks on the world thread write it, while the scheduler
     * thread reads it to choose which task to queue.
     */
    private static class ChestData {
        int chestX, chestY, chestZ;
        /**
         * Null for chests loaded from file until scanForChests matches worldName. Both timers skip
         * chests with a null world.
         */
        World world;
        String worldName; // world name for restoring world reference after restart
        UUID ownerUuid;
        /**
         * Null means no farmer is known: either none exists or the spawn task has not run yet.
         * processFarmerWorker does nothing while it is null.
         */
        UUID farmerEntityUuid;
        UUID markerEntityUuid;
        /**
         * The crop chosen from the chest's seed. It decides which block is planted and which
         * ground blocks are searched.
         */
        CropMapping cropMapping;
        /**
         * The crop of the mature block found last. findNearestMatureCrop sets it and
         * processHarvestingState clears it after each harvest; when null, cropMapping is used
         * instead.
         */
        CropMapping harvestMapping;
        FarmerState state = FarmerState.WAITING_FOR_SEED;
        int targetX, targetY, targetZ;
        /**
         * Items the farmer carries, as item ID to count, until depositItems moves them into the
         * chest.
         */
        Map<String, Integer> inventory = new HashMap<>();
        /**
         * Running sum of the carried counts. depositItems lowers it by what actually went into the
         * chest.
         */
        int totalItems = 0;
        /**
         * Time in milliseconds at which the current move began. The stuck and return timeouts are
         * measured from it.
         */
        long stuckSince = 0;
        long lastSeedCheck = 0; // throttle seed-presence checks to every 5s
    }

    // ========== Fields ==========

    private FarmerConfig config = new FarmerConfig();
    /**
     * Pretty-printing Gson shared by config.json, chests.json and the generated item file.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Shared registry of farmer chests, keyed by posKey. A concurrent map, because the scan and
     * farmer timers iterate it while world-thread tasks add and remove entries.
     */
    private final ConcurrentHashMap<Long, ChestData> activeChests = new ConcurrentHashMap<>();

    /**
     * Stays -1 until start() resolves it. spawnFarmerAtChest does nothing while it is negative.
     */
    private int farmerRoleIndex = -1;
    private int markerRoleIndex = -1; // FenmenexFarmerMarker NPC role for visual target markers
    /**
     * Index of the base chest block. The variants are gathered in farmerChestBlockIds, which the
     * scans actually use.
     */
    private int farmerChestBlockId = -1;
    private final Set<Integer> farmerChestBlockIds = new HashSet<>(); // all Furniture_Farmer_Chest* variant IDs

    /**
     * Kept so shutdown() can cancel the periodic task.
     */
    private ScheduledFuture<?> farmerTick;
    private ScheduledFuture<?> chestScanTick;

    // Flag to do NPC cleanup once on first scanForChests call (world is ready by then)
    private volatile boolean cleanupDone = false;
    /**
     * Number of chest scans still to skip after cleanupOldEntities. The farmer tick also returns
     * while it is above zero.
     */
    private volatile int cleanupCyclesRemaining = 0;
    /**
     * Time of the last duplicate-farmer sweep. Only the farmer tick touches it.
     */
    private long lastDuplicateCheck = 0;

    // ========== Lifecycle ==========

    public FenmenexFarmer(@Nonnull JavaPluginInit init) {
        // Passes the server's init data to JavaPlugin, which holds things such as the data
        // directory used below.
        super(init);
    }

    /**
     * Loads the config before anything else, because craftingEnabled decides whether the crafting
     * pack is written or deleted.
     */
    @Override
    protected void setup() {
        loadConfig();
        if (config.craftingEnabled) {
            generateRecipe();
        } else {
            // Remove crafting subpack if it was previously created
            deleteDir(new java.io.File("mods/FenmenexFarmerCrafting"));
        }
    }

    // ========== Crafting ==========

    private void generateRecipe() {
        // Builds an asset pack under mods/FenmenexFarmerCrafting. The pack holds a manifest and a
        // copy of the chest item definition from the plugin jar with a Recipe added, and is then
        // registered with the asset module. Any exception stops the build quietly.
        try {
            // A relative path, resolved against the server's working directory, not against the
            // plugin's data directory.
            java.io.File packDir = new java.io.File("mods/FenmenexFarmerCrafting");
            packDir.mkdirs();

            // Manifest
            String manifest = "{\"Group\":\"de.fenmenex\",\"Name\":\"FenmenexFarmerCrafting\",\"Version\":\"1.0.0\",\"ServerVersion\":\"*\"}";
            // Written before the item file, so it exists even when the bundled item resource is
            // missing.
            Files.writeString(new java.io.File(packDir, "manifest.json").toPath(), manifest);

            // Recipe
            try (java.io.InputStream is = getClass().getClassLoader().getResourceAsStream(
                    "Server/Item/Items/Furniture/Farmer/Furniture_Farmer_Chest.json")) {
                // Returning here leaves the whole method, so when the resource is missing the pack
                // is not registered either.
                if (is == null) return;

                // The bundled item definition is read as UTF-8 and kept whole; only its Recipe
                // property is set below.
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(
                        new String(is.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();

                com.google.gson.JsonObject recipe = new com.google.gson.JsonObject();
                // Crafting takes 2 seconds and uses two inputs: one small crude chest and one
                // wheat seed.
                recipe.addProperty("TimeSeconds", 2);

                com.google.gson.JsonArray inputArr = new com.google.gson.JsonArray();
                com.google.gson.JsonObject chestInput = new com.google.gson.JsonObject();
                chestInput.addProperty("ItemId", "Furniture_Crude_Chest_Small");
                chestInput.addProperty("Quantity", 1);
                com.google.gson.JsonObject seedInput = new com.google.gson.JsonObject();
                seedInput.addProperty("ItemId", "Plant_Seeds_Wheat");
                seedInput.addProperty("Quantity", 1);
                inputArr.add(chestInput);
                inputArr.add(seedInput);
                recipe.add("Input", inputArr);

                // Two bench options are listed: the Fieldcraft bench under Tools and the Workbench
                // under Workbench_Survival.
                com.google.gson.JsonArray benchArr = new com.google.gson.JsonArray();
                com.google.gson.JsonObject fieldcraft = new com.google.gson.JsonObject();
                fieldcraft.addProperty("Id", "Fieldcraft");
                fieldcraft.addProperty("Type", "Crafting");
                com.google.gson.JsonArray fieldcraftCategories = new com.google.gson.JsonArray();
                fieldcraftCategories.add("Tools");
                fieldcraft.add("Categories", fieldcraftCategories);
                com.google.gson.JsonObject workbench = new com.google.gson.JsonObject();
                workbench.addProperty("Id", "Workbench");
                workbench.addProperty("Type", "Crafting");
                com.google.gson.JsonArray workbenchCategories = new com.google.gson.JsonArray();
                workbenchCategories.add("Workbench_Survival");
                workbench.add("Categories", workbenchCategories);
                benchArr.add(fieldcraft);
                benchArr.add(workbench);
                recipe.add("BenchRequirement", benchArr);

                // JsonObject.add replaces any Recipe the bundled definition already had.
                json.add("Recipe", recipe);

                // The item file goes to the same relative path inside the pack as the resource has
                // in the jar. It is overwritten each time setup runs.
                java.io.File outFile = new java.io.File(packDir, "Server/Item/Items/Furniture/Farmer/Furniture_Farmer_Chest.json");
                outFile.getParentFile().mkdirs();
                Files.writeString(outFile.toPath(), gson.toJson(json));
            }

            // Register if not already
            if (AssetModule.get().getAssetPack("de.fenmenex:FenmenexFarmerCrafting") == null) {
                AssetModule.get().registerPack("de.fenmenex:FenmenexFarmerCrafting", packDir.toPath(), getManifest(), AssetPack.PackSource.MODS);
            }

        } catch (Exception e) {}
    }

    /**
     * Deletes a directory tree depth-first, because File.delete only removes empty directories.
     * Failures are ignored.
     */
    private void deleteDir(java.io.File dir) {
        if (dir == null || !dir.exists()) return;
        // listFiles returns null when the path is not a directory or cannot be read. In that case
        // only the final delete is tried.
        java.io.File[] files = dir.listFiles();
        if (files != null) {
            for (java.io.File f : files) {
                if (f.isDirectory()) deleteDir(f);
                else f.delete();
            }
        }
        dir.delete();
    }

    /**
     * Order matters: role and block IDs, then crop tables and ID sets, then saved chests, then the
     * timers.
     */
    @Override
    protected void start() {
        NPCPlugin npcPlugin = NPCPlugin.get();
        // Role indexes of the farmer and marker NPCs. The rest of the code treats a negative value
        // as a missing role.
        farmerRoleIndex = npcPlugin.getIndex("FenmenexFarmer");
        markerRoleIndex = npcPlugin.getIndex("FenmenexFarmerMarker");

        // Resolve all Furniture_Farmer_Chest variant IDs (base + variants)
        try {
            // Puts the base chest index into the set, then adds each variant that inherits from
            // it.
            farmerChestBlockId = BlockType.getAssetMap().getIndex("Furniture_Farmer_Chest");
            farmerChestBlockIds.add(farmerChestBlockId);
            // Resolve variants that inherit from the base
            try {
                var children = BlockType.getAssetMap().getChildren("Furniture_Farmer_Chest");
                if (children != null) {
                    for (String variantId : children) {
                        // Each variant has its own try, so a name that fails to resolve drops only
                        // that variant.
                        try {
                            farmerChestBlockIds.add(BlockType.getAssetMap().getIndex(variantId));
                        } catch (Exception e) {}
                    }
                }
            } catch (Exception e) {}
        } catch (Exception e) {}

        initCropMappings();
        resolveFarmlandIds();
        resolveEmptyBlockIds();
        // All four calls must come before loadChests, which looks seeds up in seedToMapping.
        // resolveAllCropIds must also come after resolveFarmlandIds, whose IDs it copies into the
        // ground sets of standard crops.
        resolveAllCropIds();

        // Load persisted chests
        loadChests();

        // Farmer tick
        farmerTick = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // The exception is caught inside the task because scheduleAtFixedRate stops all later
            // runs once a run throws.
            try { processFarmerTick(); } catch (Exception e) {}
        }, config.farmerTickMs, config.farmerTickMs, TimeUnit.MILLISECONDS);

        // Chest scan tick
        chestScanTick = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Caught for the same reason as the farmer tick, so one failed scan does not end chest
            // scanning.
            try { scanForChests(); } catch (Exception e) {}
        }, config.chestScanTickMs, config.chestScanTickMs, TimeUnit.MILLISECONDS);

    }

    @Override
    protected void shutdown() {
        // cancel(false) lets a run already in progress finish, but no new runs start.
        if (farmerTick != null) farmerTick.cancel(false);
        if (chestScanTick != null) chestScanTick.cancel(false);
        // Saved before the map is cleared, so every chest comes back on the next start. Only the
        // NPCs are removed below.
        saveChests();
        // Despawn all NPCs but don't delete chests from file
        for (ChestData cd : activeChests.values()) {
            // despawnEntity only queues the removal on the world thread; the map is cleared right
            // after.
            despawnEntity(cd.farmerEntityUuid, cd.world);
            despawnEntity(cd.markerEntityUuid, cd.world);
        }
        activeChests.clear();
        playerChestKeys.clear();
    }

    // ========== Crop Mapping Init ==========

    private CropMapping addStandard(String seed, String block, String harvest, int hMin, int hMax, int eMin, int eMax) {
        // Builds a standard mapping with Life Essence. Its mature block ID is resolved later in
        // resolveAllCropIds.
        CropMapping m = new CropMapping();
        m.seedItemId = seed;
        m.cropBlockName = block;
        m.isSpecial = false;
        // matureBlockName not needed - standard crops use terminal state ID *_State_Definitions_StageFinal
        m.harvestItemId = harvest;
        m.harvestMin = hMin;
        m.harvestMax = hMax;
        m.essenceItemId = "Ingredient_Life_Essence";
        m.essenceMin = eMin;
        m.essenceMax = eMax;
        allCropMappings.add(m);
        return m;
    }

    /**
     * Registers 14 standard crops, then 14 eternal variants copied from them, then 6 special
     * crops. The eternal ones must follow the standard ones, because addEternal copies their
     * names.
     */
    private void initCropMappings() {
        // 14 standard crops with terminal state block IDs
        addStandard("Plant_Seeds_Wheat",       "Plant_Crop_Wheat_Block",         "Plant_Crop_Wheat_Item",       1, 2, 2, 4);
        // Arguments after the three names are harvest min and max, then essence min and max. Corn,
        // for example, gives 1 to 4 items and 3 to 6 Life Essence.
        addStandard("Plant_Seeds_Corn",        "Plant_Crop_Corn_Block",          "Plant_Crop_Corn_Item",        1, 4, 3, 6);
        addStandard("Plant_Seeds_Potato",      "Plant_Crop_Potato_Block",        "Plant_Crop_Potato_Item",      2, 4, 8, 9);
        addStandard("Plant_Seeds_Carrot",      "Plant_Crop_Carrot_Block",        "Plant_Crop_Carrot_Item",      1, 1, 3, 6);
        addStandard("Plant_Seeds_Lettuce",     "Plant_Crop_Lettuce_Block",       "Plant_Crop_Lettuce_Item",     1, 1, 2, 4);
        addStandard("Plant_Seeds_Onion",       "Plant_Crop_Onion_Block",         "Plant_Crop_Onion_Item",       2, 4, 8, 9);
        addStandard("Plant_Seeds_Tomato",      "Plant_Crop_Tomato_Block",        "Plant_Crop_Tomato_Item",      1, 3, 6, 8);
        addStandard("Plant_Seeds_Turnip",      "Plant_Crop_Turnip_Block",        "Plant_Crop_Turnip_Item",      1, 1, 4, 7);
        addStandard("Plant_Seeds_Rice",        "Plant_Crop_Rice_Block",          "Plant_Crop_Rice_Item",        1, 3, 7, 8);
        addStandard("Plant_Seeds_Cotton",      "Plant_Crop_Cotton_Block",        "Plant_Crop_Cotton_Item",      1, 3, 7, 8);
        addStandard("Plant_Seeds_Pumpkin",     "Plant_Crop_Pumpkin_Block",       "Plant_Crop_Pumpkin_Item",     1, 1, 5, 8);
        addStandard("Plant_Seeds_Aubergine",   "Plant_Crop_Aubergine_Block",     "Plant_Crop_Aubergine_Item",   1, 1, 5, 8);
        addStandard("Plant_Seeds_Chilli",      "Plant_Crop_Chilli_Block",        "Plant_Crop_Chilli_Item",      1, 3, 6, 8);
        addStandard("Plant_Seeds_Cauliflower", "Plant_Crop_Cauliflower_Block",   "Plant_Crop_Cauliflower_Item", 1, 1, 4, 7);

        // 14 eternal crop variants (keep crop block after harvest, less Life Essence)
        addEternal("Plant_Seeds_Wheat",       1, 2, 1, 2);
        // Arguments are harvest min and max, then essence min and max. Eternal corn gives 1 to 2
        // items and 2 to 3 essence, and its seed and block names are the standard ones with
        // "_Eternal" appended.
        addEternal("Plant_Seeds_Corn",        1, 2, 2, 3);
        addEternal("Plant_Seeds_Potato",      2, 4, 7, 8);
        addEternal("Plant_Seeds_Carrot",      1, 1, 2, 3);
        addEternal("Plant_Seeds_Lettuce",     1, 1, 1, 2);
        addEternal("Plant_Seeds_Onion",       2, 4, 7, 8);
        addEternal("Plant_Seeds_Tomato",      1, 3, 5, 6);
        addEternal("Plant_Seeds_Turnip",      1, 1, 3, 4);
        addEternal("Plant_Seeds_Rice",        1, 3, 6, 7);
        addEternal("Plant_Seeds_Cotton",      1, 3, 6, 7);
        addEternal("Plant_Seeds_Pumpkin",     1, 1, 4, 5);
        addEternal("Plant_Seeds_Aubergine",   1, 1, 4, 5);
        addEternal("Plant_Seeds_Chilli",      1, 3, 5, 6);
        addEternal("Plant_Seeds_Cauliflower", 1, 1, 3, 4);

        // 6 special crops (matched by their mature block)
        addSpecial("Plant_Seeds_Health1",  "Plant_Crop_Health1_Block",  "Plant_Crop_Health1",  "Plant_Petals_Blood",  1, 1, "Soil_Dirt_Crystal");
        // Arguments are seed, crop block, mature block, harvest item, harvest min and max, and
        // ground block. The two Stamina crops pass a null ground block, which resolves to tilled
        // farmland.
        addSpecial("Plant_Seeds_Health2",  "Plant_Crop_Health2_Block",  "Plant_Crop_Health2",  "Plant_Petals_Blood",  1, 2, "Soil_Dirt_Crystal");
        addSpecial("Plant_Seeds_Mana1",    "Plant_Crop_Mana1_Block",    "Plant_Crop_Mana1",    "Plant_Petals_Azure",  1, 1, "Soil_Dirt_Crystal");
        addSpecial("Plant_Seeds_Mana2",    "Plant_Crop_Mana2_Block",    "Plant_Crop_Mana2",    "Plant_Petals_Azure",  1, 2, "Soil_Dirt_Crystal");
        addSpecial("Plant_Seeds_Stamina1", "Plant_Crop_Stamina1_Block", "Plant_Crop_Stamina1", "Plant_Petals_Storm",  1, 1, null);
        addSpecial("Plant_Seeds_Stamina2", "Plant_Crop_Stamina2_Block", "Plant_Crop_Stamina2", "Plant_Petals_Storm",  1, 2, null);
    }

    /**
     * Adds an eternal copy of the first standard mapping with this seed, using its own yields. If
     * no such mapping exists yet, nothing is added.
     */
    private void addEternal(String baseSeedId, int hMin, int hMax, int eMin, int eMax) {
        for (CropMapping std : allCropMappings) {
            if (baseSeedId.equals(std.seedItemId)) {
                CropMapping m = new CropMapping();
                m.seedItemId = std.seedItemId + "_Eternal";
                m.cropBlockName = std.cropBlockName + "_Eternal";
                m.isSpecial = false;
                m.isEternal = true;
                // Eternal crops share the harvest item of the standard crop they copy.
                m.harvestItemId = std.harvestItemId;
                m.harvestMin = hMin;
                m.harvestMax = hMax;
                m.essenceItemId = "Ingredient_Life_Essence";
                m.essenceMin = eMin;
                m.essenceMax = eMax;
                allCropMappings.add(m);
                return;
            }
        }
    }

    /**
     * Special crops give no Life Essence, because essenceItemId stays null. Their ground comes
     * from the ground argument.
     */
    private void addSpecial(String seed, String crop, String matureBlock, String harvest, int hMin, int hMax, String ground) {
        CropMapping m = new CropMapping();
        m.seedItemId = seed;
        m.cropBlockName = crop;
        m.isSpecial = true;
        m.matureBlockName = matureBlock;
        m.harvestItemId = harvest;
        m.harvestMin = hMin;
        m.harvestMax = hMax;
        // essenceItemId null for special crops - no Life Essence granted
        m.groundBlockName = ground;
        allCropMappings.add(m);
    }

    /**
     * Turns names into block IDs for every mapping. Only mappings whose mature block resolves are
     * entered into the lookup maps and ID sets.
     */
    private void resolveAllCropIds() {
        for (CropMapping m : allCropMappings) {
            // Resolve ground block IDs for this crop
            m.groundBlockIds.clear();
            // Example: Soil_Dirt_Crystal resolves to a single ID. A null name instead copies all
            // tilled-farmland IDs gathered by resolveFarmlandIds.
            if (m.groundBlockName != null) {
                try {
                    int id = BlockType.getAssetMap().getIndex(m.groundBlockName);
                    // Integer.MIN_VALUE or a negative index is treated as an asset that is not
                    // present.
                    if (id != Integer.MIN_VALUE && id >= 0) m.groundBlockIds.add(id);
                } catch (Exception e) {}
            } else {
                // Standard crops use Soil_Dirt_Tilled
                m.groundBlockIds.addAll(farmlandIds);
            }

            // Resolve the mature block ID
            try {
                // Special crops look up the block named in matureBlockName. A mapping without that
                // name is never entered into the maps.
                if (m.isSpecial) {
                    if (m.matureBlockName != null) {
                        try {
                            int id = BlockType.getAssetMap().getIndex(m.matureBlockName);
                            if (id != Integer.MIN_VALUE && id >= 0) {
                                m.matureBlockId = id;
                                matureIdToMapping.put(id, m);
                                allMatureIds.add(id);
                                // The seed is registered only after its mature block resolves, so
                                // a chest cannot choose a crop the farmer could never harvest.
                                seedToMapping.put(m.seedItemId, m);
                            }
                        } catch (Exception e) {}
                    }
                } else {
                    // Standard crops (including eternal): resolve by final-stage state ID
                    String finalStateId = "*" + m.cropBlockName + "_State_Definitions_StageFinal";
                    // Builds an ID such as "*Plant_Crop_Wheat_Block_State_Definitions_StageFinal",
                    // or "*Plant_Crop_Wheat_Block_Eternal_State_Definitions_StageFinal" for
                    // eternal wheat.
                    int id = BlockType.getAssetMap().getIndex(finalStateId);
                    if (id != Integer.MIN_VALUE && id >= 0) {
                        m.matureBlockId = id;
                        matureIdToMapping.put(id, m);
                        allMatureIds.add(id);
                        // Eternal crops also land here, so they are still searched when special
                        // crops are disabled.
                        standardMatureIds.add(id);
                        seedToMapping.put(m.seedItemId, m);
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Collects tilled soil and its watered, fertilized, and fertilized-and-watered states.
     * Together these are the ground standard crops are planted on.
     */
    private void resolveFarmlandIds() {
        try {
            int id = BlockType.getAssetMap().getIndex("Soil_Dirt_Tilled");
            // Only Integer.MIN_VALUE is rejected here, while crop IDs are also rejected when
            // negative.
            if (id != Integer.MIN_VALUE) farmlandIds.add(id);
        } catch (Exception e) {}
        String[] farmlandStates = {
            "*Soil_Dirt_Tilled_State_Definitions_Watered",
            "*Soil_Dirt_Tilled_State_Definitions_Fertilized",
            "*Soil_Dirt_Tilled_State_Definitions_Fertilized_Watered"
        };
        for (String state : farmlandStates) {
            try {
                int id = BlockType.getAssetMap().getIndex(state);
                if (id != Integer.MIN_VALUE) farmlandIds.add(id);
            } catch (Exception e) {}
        }
    }

    /**
     * Builds the set used as "free space" above ground and above crops: ID 0 plus whichever of Air
     * and Empty resolve.
     */
    private void resolveEmptyBlockIds() {
        // Only Air and Empty - no plant blocks
        emptyBlockIds.add(0); // ID 0 is always treated as empty
        // Each name has its own try, so a missing one is simply left out.
        String[] emptyNames = {"Air", "Empty"};
        for (String name : emptyNames) {
            try {
                int id = BlockType.getAssetMap().getIndex(name);
                if (id != Integer.MIN_VALUE) emptyBlockIds.add(id);
            } catch (Exception e) {}
        }
    }

    // ========== NPC Cleanup ==========

    private void removeDuplicateFarmers(ChestData chest, Store<EntityStore> store) {
        // Removes farmer-role NPCs within 30 blocks horizontally of the chest that no active chest
        // tracks. Only horizontal distance counts, and the square is compared to skip a square
        // root. Matches are collected during forEachChunk and removed after it, so the chunks are
        // not changed while being walked.
        final double maxDistSq = 30.0 * 30.0;
        List<Ref<EntityStore>> toRemove = new ArrayList<>();

        store.forEachChunk((ArchetypeChunk<EntityStore> chunk, CommandBuffer<EntityStore> cmd) -> {
            // Each entity has its own try, so one failing lookup does not end the walk.
            for (int i = 0, sz = chunk.size(); i < sz; i++) {
                try {
                    NPCEntity npcEntity = chunk.getComponent(i, NPCEntity.getComponentType());
                    if (npcEntity == null) continue;

                    Role role = npcEntity.getRole();
                    // Only the farmer role is matched; marker NPCs are left alone in this sweep.
                    if (role == null || role.getRoleIndex() != farmerRoleIndex) continue;

                    // Never remove the chest's own tracked entity
                    UUIDComponent uuidComp = chunk.getComponent(i, UUIDComponent.getComponentType());
                    // An NPC without a UUID component cannot be matched to any chest, so it is
                    // removed whenever it is in range.
                    if (uuidComp != null) {
                        UUID entityUuid = uuidComp.getUuid();
                        if (entityUuid.equals(chest.farmerEntityUuid)) continue;
                        // Never remove any entity tracked by any active chest
                        boolean trackedByAny = false;
                        for (ChestData other : activeChests.values()) {
                            if (other != chest && entityUuid.equals(other.farmerEntityUuid)) {
                                trackedByAny = true;
                                break;
                            }
                        }
                        if (trackedByAny) continue;
                    }

                    TransformComponent transform = chunk.getComponent(i, TransformComponent.getComponentType());
                    if (transform == null) continue;

                    Vector3d pos = transform.getPosition();
                    // Y is ignored. Example: an NPC 20 blocks along x and 25 along z gives 400 +
                    // 625 = 1025, which is more than 900, so it is kept.
                    double dx = pos.x() - chest.chestX;
                    double dz = pos.z() - chest.chestZ;
                    double distSq = dx * dx + dz * dz;

                    if (distSq <= maxDistSq) {
                        Ref<EntityStore> entityRef = chunk.getReferenceTo(i);
                        if (entityRef != null && entityRef.isValid()) {
                            toRemove.add(entityRef);
                        }
                    }
                } catch (Exception e) {}
            }
        });

        // Each ref is checked again before removal, since it may have become invalid after it was
        // collected.
        for (Ref<EntityStore> ref : toRemove) {
            try {
                if (ref.isValid()) store.removeEntity(ref, RemoveReason.REMOVE);
            } catch (Exception e) {}
        }
    }

    /**
     * Like removeDuplicateFarmers, but it matches both the farmer and marker roles and excludes
     * only NPCs tracked by other chests. This chest's own farmer and marker are removed too. It
     * runs just before a new farmer is spawned for the chest.
     */
    private void cleanupFarmersNearChest(ChestData chest, Store<EntityStore> store) {
        final double maxDistSq = 30.0 * 30.0; // 30 block radius
        List<Ref<EntityStore>> toRemove = new ArrayList<>();

        store.forEachChunk((ArchetypeChunk<EntityStore> chunk, CommandBuffer<EntityStore> cmd) -> {
            for (int i = 0, sz = chunk.size(); i < sz; i++) {
                try {
                    NPCEntity npcEntity = chunk.getComponent(i, NPCEntity.getComponentType());
                    if (npcEntity == null) continue;

                    Role role = npcEntity.getRole();
                    if (role == null) continue;
                    int roleIdx = role.getRoleIndex();
                    // Entities of any other role, including other NPCs in range, are never
                    // touched.
                    if (roleIdx != farmerRoleIndex && roleIdx != markerRoleIndex) continue;

                    // Don't remove entities tracked by OTHER chests
                    UUIDComponent ucomp = chunk.getComponent(i, UUIDComponent.getComponentType());
                    if (ucomp != null) {
                        UUID entityUuid = ucomp.getUuid();
                        boolean trackedByOther = false;
                        for (ChestData other : activeChests.values()) {
                            // Both the farmer and marker UUIDs of every other chest are protected.
                            if (other != chest && (entityUuid.equals(other.farmerEntityUuid) || entityUuid.equals(other.markerEntityUuid))) {
                                trackedByOther = true;
                                break;
                            }
                        }
                        if (trackedByOther) continue;
                    }

                    TransformComponent tc = chunk.getComponent(i, TransformComponent.getComponentType());
                    if (tc == null) continue;

                    Vector3d pos = tc.getPosition();
                    double dx = pos.x() - chest.chestX;
                    double dz = pos.z() - chest.chestZ;
                    double distSq = dx * dx + dz * dz;

                    if (distSq <= maxDistSq) {
                        Ref<EntityStore> ref = chunk.getReferenceTo(i);
                        if (ref != null && ref.isValid()) {
                            toRemove.add(ref);
                        }
                    }
                } catch (Exception e) {}
            }
        });

        for (Ref<EntityStore> ref : toRemove) {
            try {
                if (ref.isValid()) store.removeEntity(ref, RemoveReason.REMOVE);
            } catch (Exception e) {}
        }
    }

    /**
     * Removes every farmer- and marker-role NPC in every loaded world, tracked or not. Each world
     * gets one queued task that collects first and removes afterwards.
     */
    private void cleanupOldEntities() {
        // With neither role resolved there is nothing to match.
        if (farmerRoleIndex < 0 && markerRoleIndex < 0) return;
        for (World world : Universe.get().getWorlds().values()) {
            world.execute(() -> {
                try {
                    Store<EntityStore> store = world.getEntityStore().getStore();
                    List<Ref<EntityStore>> toRemove = new ArrayList<>();
                    store.forEachChunk((ArchetypeChunk<EntityStore> chunk, CommandBuffer<EntityStore> cmd) -> {
                        for (int i = 0, sz = chunk.size(); i < sz; i++) {
                            try {
                                NPCEntity npcEntity = chunk.getComponent(i, NPCEntity.getComponentType());
                                if (npcEntity == null) continue;
                                Role role = npcEntity.getRole();
                                if (role == null) continue;
                                int roleIdx = role.getRoleIndex();
                                if (roleIdx == farmerRoleIndex || roleIdx == markerRoleIndex) {
                                    Ref<EntityStore> ref = chunk.getReferenceTo(i);
                                    if (ref != null && ref.isValid()) toRemove.add(ref);
                                }
                            } catch (Exception e) {}
                        }
                    });
                    for (Ref<EntityStore> ref : toRemove) {
                        try {
                            if (ref.isValid()) store.removeEntity(ref, RemoveReason.REMOVE);
                        } catch (Exception e) {}
                    }
                } catch (Exception e) {}
            });
        }
    }

    // ========== Config ==========

    private void loadConfig() {
        // Reads config.json when it exists. Otherwise it writes the current defaults there, so the
        // file can be edited for the next start.
        Path configFile = getDataDirectory().resolve("config.json");
        try {
            if (Files.exists(configFile)) {
                String json = new String(Files.readAllBytes(configFile));
                // Fields missing from the file keep their FarmerConfig defaults. A file that
                // parses to null, such as an empty one, keeps all of them.
                FarmerConfig loaded = gson.fromJson(json, FarmerConfig.class);
                if (loaded != null) config = loaded;
            } else {
                // The directory must exist before the first write of the defaults.
                Files.createDirectories(getDataDirectory());
                Files.write(configFile, gson.toJson(config).getBytes());
            }
        } catch (IOException e) {}
    }

    // ========== Position Key ==========

    private static long posKey(int x, int y, int z) {
        // Packs a block position into one long key: x and z are offset by 30000000 into 26-bit
        // fields and y by 512 into a 12-bit field, so each position with x and z within +-30000000
        // and y within -512..3583 gets its own key. Example: (0, 64, 0) gives (30000000 << 38) |
        // (576 << 26) | 30000000.
        return ((long)(x + 30000000) << 38) | ((long)(y + 512) << 26) | (z + 30000000);
    }

    // ========== Chest Scanning ==========

    private void scanForChests() {
        // Does nothing until chest block IDs are known and at least one player is online, because
        // chests are only looked for around players.
        if (farmerChestBlockIds.isEmpty()) return;
        if (Universe.get().getPlayers().isEmpty()) return;

        // Remove all old farmer/marker NPC entities on first scan (world is loaded now)
        // Retry cleanup to catch NPCs that spawn with delay after server restart
        if (!cleanupDone) {
            // Set before the cleanup is queued, so the full cleanup runs once per plugin run.
            cleanupDone = true;
            cleanupCyclesRemaining = 2; // skip 2 scan cycles (~10s delay)
            // Queues removal of all farmer and marker NPCs in every world, including those spawned
            // before a restart.
            cleanupOldEntities();
            // Clear all tracked NPC UUIDs - old entities are being removed
            for (ChestData oldCd : activeChests.values()) {
                // With the UUIDs cleared, no step mistakes a removed NPC for a live one. Chests
                // will spawn new farmers once a seed is found again.
                oldCd.farmerEntityUuid = null;
                oldCd.markerEntityUuid = null;
            }
        }
        // Wait for cleanup to finish before making any decisions
        if (cleanupCyclesRemaining > 0) {
            // Trace: the first call sets 2 and drops it straight to 1 here; the next scan drops it
            // to 0; the third scan runs normally. With 5000 ms scans, farmer ticks resume about 5
            // s after cleanup and chest scans about 10 s after.
            cleanupCyclesRemaining--;
            return; // skip entire scan cycle while cleanup runs
        }

        // Restore world reference for chests loaded from file
        for (ChestData cd : activeChests.values()) {
            // Binds chests loaded from file to the world of the same name. A world that is not
            // loaded yet leaves the chest unbound until a later scan.
            if (cd.world == null && cd.worldName != null) {
                try {
                    for (World w : Universe.get().getWorlds().values()) {
                        if (cd.worldName.equals(w.getName())) {
                            cd.world = w;
                            break;
                        }
                    }
                } catch (Exception e) {}
            }
        }

        // Remove chests whose block is gone (only checked in loaded chunks)
        for (Map.Entry<Long, ChestData> entry : activeChests.entrySet()) {
            // Each chest's block is checked by a task on its own world's thread.
            ChestData cd = entry.getValue();
            // Unbound chests cannot be checked and stay in the map.
            if (cd.world == null) continue;
            final Long chestKey = entry.getKey();

            cd.world.execute(() -> {
                try {
                    int chunkX = ChunkUtil.chunkCoordinate(cd.chestX);
                    int chunkZ = ChunkUtil.chunkCoordinate(cd.chestZ);
                    long chunkIdx = ChunkUtil.indexChunk(chunkX, chunkZ);
                    Ref<ChunkStore> chunkRef = cd.world.getChunkStore().getChunkReference(chunkIdx);
                    if (chunkRef == null) return; // Chunk not loaded, keep chest data

                    // If the block is no longer a farmer chest, the NPCs are despawned, the owner
                    // entry is dropped, and the chest is removed and saved. Removing during the
                    // outer iteration is allowed, because ConcurrentHashMap iterators are weakly
                    // consistent.
                    int blockId = WorldAccess.getBlock(cd.world, cd.chestX, cd.chestY, cd.chestZ);
                    if (!farmerChestBlockIds.contains(blockId)) {
                        despawnEntity(cd.farmerEntityUuid, cd.world);
                        despawnEntity(cd.markerEntityUuid, cd.world);
                        untrackChestOwner(cd.ownerUuid, chestKey);
                        activeChests.remove(chestKey);
                        saveChests();
                    }
                } catch (Exception e) {}
            });
        }

        // Scan from online players' locations
        // One set of scanned chunks per world, each used only on its world's thread.
        Map<UUID, Set<Long>> scannedChunks = new HashMap<>();

        // Each online player queues one scan of the chunks around them on their world's thread.
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            try {
                Transform transform = playerRef.getTransform();
                UUID worldUuid = playerRef.getWorldUuid();
                if (transform == null || worldUuid == null) continue;

                World world = Universe.get().getWorld(worldUuid);
                if (world == null) continue;

                Vector3d pos = transform.getPosition();
                // Math.floor keeps negative coordinates right: x = -0.5 becomes block -1, where a
                // plain cast would give 0.
                final int px = (int) Math.floor(pos.x());
                final int py = (int) Math.floor(pos.y());
                final int pz = (int) Math.floor(pos.z());

                // Players in the same world share one set, so a chunk covered by two players is
                // scanned once per pass.
                Set<Long> worldChunks = scannedChunks.computeIfAbsent(worldUuid, k -> new HashSet<>());
                world.execute(() -> {
                    try {
                        scanChestsAroundPosition(world, px, py, pz, playerRef, worldChunks);
                    } catch (Exception e) {}
                });

            } catch (Exception e) {}
        }
    }

    /**
     * Scans loaded chunks around a player for farmer chest blocks and registers new ones with that
     * player as owner. Example, with chunks 32 blocks wide as baseX = cx * 32 assumes: px = 100
     * and radius 48 cover x from 52 to 148, which is chunks 1 to 4.
     */
    private void scanChestsAroundPosition(World world, int px, int py, int pz, PlayerRef playerRef, Set<Long> scannedChunks) {
        ChunkStore chunkStore = world.getChunkStore();

        int radius = config.chestScanRadius;
        int minChunkX = ChunkUtil.chunkCoordinate(px - radius);
        int maxChunkX = ChunkUtil.chunkCoordinate(px + radius);
        int minChunkZ = ChunkUtil.chunkCoordinate(pz - radius);
        int maxChunkZ = ChunkUtil.chunkCoordinate(pz + radius);

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                long chunkIdx = ChunkUtil.indexChunk(cx, cz);
                // add() returns false for a chunk of this world already scanned for another player.
                if (!scannedChunks.add(chunkIdx)) continue;

                Ref<ChunkStore> chunkRef = chunkStore.getChunkReference(chunkIdx);
                // Chunks that are not loaded are skipped; they are tried again on a later pass.
                if (chunkRef == null) continue;

                // Quick section check
                boolean hasContainer = false;
                // chunkContains is tried first, so the block-by-block walk only runs in chunks
                // that hold a chest variant.
                for (int chestBlockId : farmerChestBlockIds) {
                    if (WorldAccess.chunkContains(world, chunkRef, chestBlockId)) {
                        hasContainer = true;
                        break;
                    }
                }
                if (!hasContainer) continue;

                // Scan for specific chest positions
                int baseX = cx * 32;
                // World coordinates of the chunk's first column, matching baseX above.
                int baseZ = cz * 32;

                // Only 10 blocks above and below the player are searched, clamped to 0..319.
                // Example: py = 70 searches y 60..80, so a chest farther up or down is only found
                // from a closer player.
                int scanMinY = Math.max(0, py - 10);
                int scanMaxY = Math.min(319, py + 10);

                // Up to 32 × 32 × 21 = 21504 block reads per chunk that contains a chest.
                for (int lx = 0; lx < 32; lx++) {
                    for (int lz = 0; lz < 32; lz++) {
                        int bx = baseX + lx;
                        int bz = baseZ + lz;

                        for (int by = scanMinY; by <= scanMaxY; by++) {
                            try {
                                int blockId = WorldAccess.getBlock(world, bx, by, bz);
                                if (!farmerChestBlockIds.contains(blockId)) continue;

                                long key = posKey(bx, by, bz);
                                if (activeChests.containsKey(key)) {
                                    // Update world reference if null (loaded from persistence)
                                    ChestData existingCd = activeChests.get(key);
                                    // A restored chest found again gets its world and name here,
                                    // and is saved so the record keeps the name.
                                    if (existingCd != null && existingCd.world == null) {
                                        existingCd.world = world;
                                        existingCd.worldName = world.getName();
                                        saveChests();
                                    }
                                    continue;
                                }

                                // Verify it's a real container
                                try {
                                    // A position without an item container is skipped for this
                                    // pass and tried again on the next scan.
                                    ItemContainerBlock cb = BlockModule.getComponent(
                                            ItemContainerBlock.getComponentType(), world, bx, by, bz);
                                    if (cb == null) continue;
                                } catch (Exception e) { continue; }

                                // Check max active farmer chests per player
                                UUID playerUuid = playerRef.getUuid();
                                // Ownership goes to whichever online player's scan reaches the
                                // chest first, not necessarily the one who placed it. At the
                                // limit, the block is cleared and one chest item is put into that
                                // player's storage.
                                if (getPlayerChestCount(playerUuid) >= config.maxActiveChests) {
                                    // Replace block with Empty so the BlockEntity is reset
                                    WorldAccess.setBlock(world, bx, by, bz, "Empty");
                                    // Give farmer chest item back to player
                                    try {
                                        // The item hand-back has its own try, so a missing player
                                        // entity still lets the block removal and message go
                                        // through.
                                        Store<EntityStore> pStore = world.getEntityStore().getStore();
                                        Ref<EntityStore> pRef = world.getEntityRef(playerRef.getUuid());
                                        if (pRef != null && pRef.isValid()) {
                                            Player playerComp = pStore.getComponent(pRef, Player.getComponentType());
                                            if (playerComp != null) {
                                                Inventory inv = playerComp.getInventory();
                                                if (inv != null) {
                                                    inv.getStorage().addItemStack(new ItemStack("Furniture_Farmer_Chest", 1));
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {}
                                    // Both numbers in the message come from maxActiveChests, so it
                                    // always reads "max/max".
                                    playerRef.sendMessage(Message.raw(
                                        "Maximum farmers reached (" + config.maxActiveChests + "/" + config.maxActiveChests + ")! "
                                        + "Farmer chest returned to inventory."));
                                    continue;
                                }

                                // A new chest starts out waiting for a seed. No NPC exists until
                                // checkChestForSeed finds one.
                                ChestData cd = new ChestData();
                                cd.chestX = bx;
                                cd.chestY = by;
                                cd.chestZ = bz;
                                cd.world = world;
                                cd.worldName = world.getName();
                                cd.ownerUuid = playerUuid;
                                cd.state = FarmerState.WAITING_FOR_SEED;

                                activeChests.put(key, cd);
                                trackChestOwner(playerUuid, key);
                                // Saved right away, so a chest found between restarts is not lost.
                                saveChests();
                            } catch (Exception e) {}
                        }
                    }
                }
            }
        }
    }

    // ========== Farmer Tick ==========

    private void processFarmerTick() {
        // Farmers pause while no player is online and during the cleanup window after the first
        // scan.
        if (Universe.get().getPlayers().isEmpty()) return;
        if (cleanupCyclesRemaining > 0) return;

        // Periodic duplicate farmer check (every 10 seconds)
        long now = System.currentTimeMillis();
        // Runs at most every 10 s whatever farmerTickMs is set to; with 2000 ms ticks, about every
        // fifth tick.
        if (now - lastDuplicateCheck >= 10000) {
            lastDuplicateCheck = now;
            for (ChestData cd : activeChests.values()) {
                // Only chests with a tracked farmer and a loaded chest chunk are swept, so nothing
                // is removed around unloaded chests.
                if (cd.world != null && cd.farmerEntityUuid != null && isChestChunkLoaded(cd)) {
                    cd.world.execute(() -> {
                        try {
                            removeDuplicateFarmers(cd, cd.world.getEntityStore().getStore());
                        } catch (Exception e) {}
                    });
                }
            }
        }

        // Each chest's state picks one task to queue on its world thread. The state is read here
        // on the scheduler thread and changed inside those tasks.
        for (Map.Entry<Long, ChestData> entry : activeChests.entrySet()) {
            final ChestData cd = entry.getValue();

            // Restored chests stay inactive until scanForChests binds them to a world.
            if (cd.world == null) continue;

            // WAITING_FOR_SEED: check chest for seed, no NPC needed
            if (cd.state == FarmerState.WAITING_FOR_SEED) {
                // In this state the chest is checked for a seed.
                cd.world.execute(() -> {
                    try { checkChestForSeed(cd); } catch (Exception e) {}
                });
                continue;
            }

            // CHEST_FULL: check if items were removed from chest
            if (cd.state == FarmerState.CHEST_FULL) {
                // Once a slot frees up the chest goes back to SCANNING. This runs even when the
                // farmer entity is gone; the worker respawns it later.
                cd.world.execute(() -> {
                    try {
                        if (!isChestFull(cd)) {
                            cd.state = FarmerState.SCANNING;
                        }
                    } catch (Exception e) {}
                });
                continue;
            }

            // PLANTING/HARVESTING act on the spot on the world thread
            if (cd.state == FarmerState.PLANTING) {
                // Planting and harvesting run in their own methods, which act on the stored target
                // right away.
                cd.world.execute(() -> {
                    try { processPlantingState(cd); } catch (Exception e) {}
                });
                continue;
            }
            if (cd.state == FarmerState.HARVESTING) {
                cd.world.execute(() -> {
                    try { processHarvestingState(cd); } catch (Exception e) {}
                });
                continue;
            }

            // All other states run the worker on the world thread
            cd.world.execute(() -> {
                try { processFarmerWorker(cd); } catch (Exception e) {}
            });
        }
    }

    // ========== Chest Seed Detection ==========

    private void checkChestForSeed(ChestData cd) {
        // Walks the slots in order, and the first recognized seed wins. Example: carrot seeds in
        // slot 0 and wheat seeds in slot 3 give a carrot farm. The seed is not taken from the
        // chest; it picks the crop and must stay in the chest for the farmer to keep working.
        try {
            ItemContainerBlock containerBlock = BlockModule.getComponent(
                    ItemContainerBlock.getComponentType(), cd.world, cd.chestX, cd.chestY, cd.chestZ);
            // No container means the chest stays in WAITING_FOR_SEED and is checked again on the
            // next tick.
            if (containerBlock == null) return;

            SimpleItemContainer container = containerBlock.getItemContainer();
            for (short slot = 0; slot < container.getCapacity(); slot++) {
                ItemStack stack = container.getItemStack(slot);
                // Empty slots and stacks without an ID are skipped.
                if (stack == null || stack.getItemId() == null || stack.getItemId().isEmpty()) continue;

                // Check if it's a known seed item
                String itemId = stack.getItemId();
                CropMapping mapping = seedToMapping.get(itemId);
                // A special seed is passed over while special crops are disabled, and the search
                // goes on to later slots.
                if (mapping != null && (!mapping.isSpecial || config.enableSpecialCrops)) {
                    cd.cropMapping = mapping;
                    cd.state = FarmerState.SCANNING;
                    // Clean up any old NPCs before spawning new one
                    if (cd.farmerEntityUuid != null) {
                        despawnEntity(cd.farmerEntityUuid, cd.world);
                        cd.farmerEntityUuid = null;
                    }
                    if (cd.markerEntityUuid != null) {
                        despawnEntity(cd.markerEntityUuid, cd.world);
                        cd.markerEntityUuid = null;
                    }
                    // The spawn is queued as its own task, so farmerEntityUuid stays null and the
                    // worker does nothing until that task runs.
                    spawnFarmerAtChest(cd);
                    return;
                }
            }
        } catch (Exception e) {}
    }

    // ========== Per-Farmer Worker ==========

    private boolean isChestChunkLoaded(ChestData cd) {
        // True only when the chunk holding the chest is loaded. Any exception counts as not
        // loaded.
        try {
            int cx = ChunkUtil.chunkCoordinate(cd.chestX);
            int cz = ChunkUtil.chunkCoordinate(cd.chestZ);
            long idx = ChunkUtil.indexChunk(cx, cz);
            return WorldAccess.getChunkIfLoaded(cd.world, idx) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Moves one chest's farmer one step through its state machine per tick. Movement states only
     * check progress and timeouts, while planting and harvesting run separately.
     */
    private void processFarmerWorker(ChestData cd) {
        // Covers chests whose farmer spawn is still queued or failed.
        if (cd.farmerEntityUuid == null) {
            return;
        }

        Store<EntityStore> store = cd.world.getEntityStore().getStore();

        Ref<EntityStore> farmerRef = cd.world.getEntityRef(cd.farmerEntityUuid);
        // A missing farmer is respawned only while its chest chunk is loaded. The state restarts
        // at SCANNING, and carried items are kept.
        if (farmerRef == null || !farmerRef.isValid()) {
            // Only respawn if this chest's chunk is loaded
            if (!isChestChunkLoaded(cd)) {
                return;
            }
            // The new UUID is set only when the queued spawn task runs.
            spawnFarmerAtChest(cd);
            cd.state = FarmerState.SCANNING;
            return;
        }

        TransformComponent transform = store.getComponent(
                farmerRef, TransformComponent.getComponentType());
        // Without a transform there is no position to work from, and the tick is skipped.
        if (transform == null) return;

        Vector3d farmerPos = transform.getPosition();

        // Periodic seed check for active states: verify seed still in chest
        if (cd.state == FarmerState.SCANNING || cd.state == FarmerState.IDLE) {
            long now = System.currentTimeMillis();
            if (now - cd.lastSeedCheck > 5000) { // check every 5s
                cd.lastSeedCheck = now;
                // checkSeedStillInChest returns true on an exception, so a read error keeps the
                // farmer working. A missing container returns false and stops it.
                if (!checkSeedStillInChest(cd)) {
                    // Seed removed - remove farmer, back to waiting
                    cd.cropMapping = null;
                    cd.harvestMapping = null;
                    cd.state = FarmerState.WAITING_FOR_SEED;
                    removeMarker(cd, store);
                    despawnEntity(cd.farmerEntityUuid, cd.world);
                    cd.farmerEntityUuid = null;
                    return;
                }
            }
        }

        switch (cd.state) {
            case SCANNING:
                // Harvest mature crops first, otherwise look for empty ground to plant
                int[] harvestSpot = findNearestMatureCrop(cd.world, farmerPos, cd);
                // Empty ground is only searched when no mature crop was found, so harvesting comes
                // first. findNearestMatureCrop has already set harvestMapping.
                int[] emptySpot = harvestSpot == null ? findNearestEmptyFarmland(cd.world, farmerPos, cd) : null;

                if (harvestSpot != null) {
                    cd.targetX = harvestSpot[0];
                    cd.targetY = harvestSpot[1];
                    cd.targetZ = harvestSpot[2];
                    // The marker goes one block above the target. For harvesting the target is the
                    // crop block itself.
                    spawnMarkerAt(cd, store, farmerRef, harvestSpot[0], harvestSpot[1] + 1, harvestSpot[2]);
                    // Starts the timer that the stuck check in the movement states compares
                    // against.
                    cd.state = FarmerState.MOVING_TO_HARVEST;
                    cd.stuckSince = System.currentTimeMillis();
                } else if (emptySpot != null) {
                    cd.targetX = emptySpot[0];
                    cd.targetY = emptySpot[1];
                    cd.targetZ = emptySpot[2];
                    // For planting, emptySpot is already the space above the ground, so the marker
                    // ends up two blocks above the soil.
                    spawnMarkerAt(cd, store, farmerRef, emptySpot[0], emptySpot[1] + 1, emptySpot[2]);
                    cd.state = FarmerState.MOVING_TO_PLANT;
                    cd.stuckSince = System.currentTimeMillis();
                } else {
                    // Nothing in range: the farmer goes IDLE and each following tick searches
                    // again.
                    cd.state = FarmerState.IDLE;
                    removeMarker(cd, store);
                }
                break;

            case MOVING_TO_PLANT:
                // Distance is measured to the target block's centre. Example: a farmer at (10.5,
                // 65, 12.5) and target (10, 64, 15) are sqrt(0 + 1 + 9) ≈ 3.16 apart, within the
                // default 3.5, so planting starts.
                if (distance(farmerPos, cd.targetX, cd.targetY, cd.targetZ) <= config.workDistance) {
                    cd.state = FarmerState.PLANTING;
                } else {
                    // Check stuck
                    if (System.currentTimeMillis() - cd.stuckSince > config.stuckTimeoutMs) {
                        // Past stuckTimeoutMs, 30 s by default, the target is dropped. Scanning
                        // may pick the same spot again, since no spot is excluded.
                        removeMarker(cd, store);
                        cd.state = FarmerState.SCANNING; // retry
                    }
                }
                break;

            case MOVING_TO_HARVEST:
                if (distance(farmerPos, cd.targetX, cd.targetY, cd.targetZ) <= config.workDistance) {
                    cd.state = FarmerState.HARVESTING;
                } else {
                    if (System.currentTimeMillis() - cd.stuckSince > config.stuckTimeoutMs) {
                        removeMarker(cd, store);
                        cd.state = FarmerState.SCANNING; // retry
                    }
                }
                break;

            case MOVING_TO_CHEST:
                // Arrival at the chest allows one extra block: 4.5 with the defaults.
                if (distance(farmerPos, cd.chestX, cd.chestY, cd.chestZ) <= config.workDistance + 1.0f) {
                    cd.state = FarmerState.DEPOSITING;
                } else {
                    if (System.currentTimeMillis() - cd.stuckSince > config.returnTimeoutMs) {
                        // Return timeout - teleport to chest
                        teleportFarmerToChest(cd, store, farmerRef);
                        // After the teleport the farmer deposits at once, without checking the
                        // distance again.
                        cd.state = FarmerState.DEPOSITING;
                    }
                }
                break;

            // Items that do not fit stay carried. The seed is checked before fullness, so a
            // removed seed ends the farm even when the chest still has room.
            case DEPOSITING:
                // Deposit into chest, remove marker, then back to scanning
                depositItems(cd);
                removeMarker(cd, store);
                if (!checkSeedStillInChest(cd)) {
                    // Seed gone - farmer done
                    cd.cropMapping = null;
                    cd.state = FarmerState.WAITING_FOR_SEED;
                    despawnEntity(cd.farmerEntityUuid, cd.world);
                    cd.farmerEntityUuid = null;
                } else if (!isChestFull(cd)) {
                    cd.state = FarmerState.SCANNING;
                } else {
                    // CHEST_FULL is polled by the farmer tick until a slot is free again.
                    cd.state = FarmerState.CHEST_FULL;
                }
                break;

            case IDLE:
                // Periodically re-scan
                int[] foundPlant = findNearestMatureCrop(cd.world, farmerPos, cd);
                // The same search as SCANNING. If nothing is found the state stays IDLE, and the
                // periodic seed check above keeps running.
                int[] foundFarmland = foundPlant == null ? findNearestEmptyFarmland(cd.world, farmerPos, cd) : null;

                if (foundPlant != null) {
                    cd.targetX = foundPlant[0];
                    cd.targetY = foundPlant[1];
                    cd.targetZ = foundPlant[2];
                    spawnMarkerAt(cd, store, farmerRef, foundPlant[0], foundPlant[1] + 1, foundPlant[2]);
                    cd.state = FarmerState.MOVING_TO_HARVEST;
                    cd.stuckSince = System.currentTimeMillis();
                } else if (foundFarmland != null) {
                    cd.targetX = foundFarmland[0];
                    cd.targetY = foundFarmland[1];
                    cd.targetZ = foundFarmland[2];
                    spawnMarkerAt(cd, store, farmerRef, foundFarmland[0], foundFarmland[1] + 1, foundFarmland[2]);
                    cd.state = FarmerState.MOVING_TO_PLANT;
                    cd.stuckSince = System.currentTimeMillis();
                }
                break;
        }
    }

    /**
     * Plants at the stored target on the world thread. A missing farmer is respawned first, with
     * the same rule as in the worker.
     */
    private void processPlantingState(ChestData cd) {
        Store<EntityStore> store = cd.world.getEntityStore().getStore();
        Ref<EntityStore> farmerRef = cd.world.getEntityRef(cd.farmerEntityUuid);
        if (farmerRef == null || !farmerRef.isValid()) {
            if (!isChestChunkLoaded(cd)) return;
            spawnFarmerAtChest(cd);
            cd.state = FarmerState.SCANNING;
            return;
        }

        // Plant on the spot - no marker
        removeMarker(cd, store);
        // Always plants the chest's own crop block, for example "Plant_Crop_Wheat_Block_Eternal"
        // for eternal wheat, whatever crop was harvested last. The result is not checked; the
        // state returns to SCANNING either way.
        placeCropBlock(cd.world, cd.targetX, cd.targetY, cd.targetZ, cd.cropMapping.cropBlockName);

        // Done, scan for more
        cd.state = FarmerState.SCANNING;
    }

    /**
     * Sets the block only when its chunk is loaded. Returns false for an unloaded chunk or an
     * exception, otherwise the result of setBlock.
     */
    private boolean placeCropBlock(World world, int x, int y, int z, String blockName) {
        try {
            int chunkX = ChunkUtil.chunkCoordinate(x);
            int chunkZ = ChunkUtil.chunkCoordinate(z);
            long chunkIdx = ChunkUtil.indexChunk(chunkX, chunkZ);
            WorldChunk chunk = WorldAccess.getChunkIfLoaded(world, chunkIdx);
            if (chunk == null) return false;

            return WorldAccess.setBlock(world, x, y, z, blockName);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Harvests a crop block through its farming data: the crop is reset to the stage set
     * used after harvest. Blocks without farming stages are simply broken.
     */
    private boolean nativeHarvest(World world, Store<EntityStore> store, BlockType blockType, int x, int y, int z) {
        // Resets a crop through its farming component instead of replacing the block. It needs
        // farming stages and an after-harvest stage set; it returns false whenever a needed piece
        // is missing, which makes the caller replace the block itself.
        try {
            if (blockType == null) return false;

            FarmingData farming = blockType.getFarming();
            ChunkStore chunkStore = world.getChunkStore();
            Store<ChunkStore> cstore = chunkStore.getStore();
            Ref<ChunkStore> chunkRef = chunkStore.getChunkReference(ChunkUtil.indexChunkFromBlock(x, z));
            // An unloaded chunk gives false here.
            if (chunkRef == null) return false;

            boolean hasStages = farming != null && farming.getStages() != null && farming.getStageSetAfterHarvest() != null;
            if (!hasStages) {
                // Fallback: no farming data, just break
                WorldChunk wc = cstore.getComponent(chunkRef, WorldChunk.getComponentType());
                if (wc == null) return false;
                // Blocks without usable farming data are broken instead. True is returned, so the
                // caller does not also replace the block.
                WorldAccess.breakBlock(world, x, y, z, 0);
                return true;
            }

            // Reset the crop to the after-harvest stage set
            Map<String, FarmingStageData[]> stages = farming.getStages();
            // The stage set is looked up through getStartingStageSet, and its last entry is passed
            // to apply together with the first after-harvest stage. Example: a starting set of
            // five stages gives index 4.
            FarmingStageData[] startStageSet = stages.get(farming.getStartingStageSet());
            if (startStageSet == null || startStageSet.length == 0) return false;
            FarmingStageData startStage = startStageSet[startStageSet.length - 1];

            String harvestedStageSetId = farming.getStageSetAfterHarvest();
            FarmingStageData[] harvestedStageSet = stages.get(harvestedStageSetId);
            if (harvestedStageSet == null || harvestedStageSet.length == 0) return false;

            // The section and its BlockComponentSection hold per-block state entities; without
            // them the crop cannot be reset.
            Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
            if (sectionRef == null) return false;
            BlockComponentSection blockComponentSection = cstore.getComponent(sectionRef, BlockComponentSection.getComponentType());
            if (blockComponentSection == null) return false;

            WorldTimeResource worldTimeResource = store.getResource(WorldTimeResource.getResourceType());
            Instant gameTimeNow = worldTimeResource.getGameTime();

            int blockIndex = ChunkUtil.indexBlock(x, y, z);
            Ref<ChunkStore> stateBlockRef = blockComponentSection.getBlockReference(blockIndex);
            // A stale ref is treated like a block with no state entity.
            if (stateBlockRef != null && !stateBlockRef.isValid()) stateBlockRef = null;

            FarmingBlock farmingBlockComp;
            // Without a state entity, a new one is built with BlockStateInfo pointing at the block
            // and a FarmingBlock already in the after-harvest set, then added to the chunk store.
            if (stateBlockRef == null) {
                Holder<ChunkStore> stateHolder = ChunkStore.REGISTRY.newHolder();
                stateHolder.putComponent(
                    BlockModule.BlockStateInfo.getComponentType(),
                    new BlockModule.BlockStateInfo(blockIndex, sectionRef)
                );
                farmingBlockComp = new FarmingBlock();
                farmingBlockComp.setLastTickGameTime(gameTimeNow);
                farmingBlockComp.setCurrentStageSet(harvestedStageSetId);
                stateHolder.addComponent(FarmingBlock.getComponentType(), farmingBlockComp);
                stateBlockRef = cstore.addEntity(stateHolder, AddReason.SPAWN);
            } else {
                // An existing state entity gets its FarmingBlock created if missing, or returned
                // if present.
                farmingBlockComp = cstore.ensureAndGetComponent(stateBlockRef, FarmingBlock.getComponentType());
            }

            if (stateBlockRef == null || farmingBlockComp == null) return false;

            // Resets growth: after-harvest stage set, progress 0, executions 0, generation raised
            // by one, last tick time set to now.
            farmingBlockComp.setCurrentStageSet(harvestedStageSetId);
            farmingBlockComp.setGrowthProgress(0.0F);
            farmingBlockComp.setExecutions(0);
            farmingBlockComp.setGeneration(farmingBlockComp.getGeneration() + 1);
            farmingBlockComp.setLastTickGameTime(gameTimeNow);

            BlockSection blockSection = cstore.getComponent(sectionRef, BlockSection.getComponentType());
            if (blockSection != null) {
                // Schedules a block tick at the current game time for this block.
                blockSection.scheduleTick(ChunkUtil.indexBlock(x, y, z), gameTimeNow);
            }

            FarmingStageData nextStage = harvestedStageSet[0];
            // Applies the first after-harvest stage, which changes the block in the world.
            nextStage.apply(cstore, sectionRef, stateBlockRef, x, y, z, startStage);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Harvests the stored target, credits the items to the farmer, then either keeps scanning or
     * heads back to the chest once depositThreshold is reached.
     */
    private void processHarvestingState(ChestData cd) {
        Store<EntityStore> store = cd.world.getEntityStore().getStore();
        Ref<EntityStore> farmerRef = cd.world.getEntityRef(cd.farmerEntityUuid);
        if (farmerRef == null || !farmerRef.isValid()) {
            if (!isChestChunkLoaded(cd)) return;
            spawnFarmerAtChest(cd);
            cd.state = FarmerState.SCANNING;
            return;
        }

        // Harvest on the spot
        removeMarker(cd, store);
        int bx = cd.targetX;
        int by = cd.targetY;
        int bz = cd.targetZ;
        try {
            // When getBaseBlock reports a different position for the target, that base position is
            // harvested instead.
            BlockPosition basePos = WorldAccess.getBaseBlock(cd.world, new BlockPosition(bx, by, bz));
            if (basePos != null && (basePos.x != bx || basePos.y != by || basePos.z != bz)) {
                bx = basePos.x;
                by = basePos.y;
                bz = basePos.z;
            }
        } catch (Exception e) {}
        try {
            BlockType blockType = WorldAccess.getBlockType(cd.world, new Vector3i(bx, by, bz));
            // An empty or unreadable block yields nothing, but the state still moves on below.
            if (blockType == null || blockType.getId() == null || blockType.getId().contains("Empty")) {
                // Skip
            } else {
                // Yields follow the crop actually found. Example: a wheat chest that found a
                // mature corn block credits corn.
                CropMapping actualMapping = (cd.harvestMapping != null) ? cd.harvestMapping : cd.cropMapping;

                boolean didHarvest = nativeHarvest(cd.world, store, blockType, bx, by, bz);
                if (!didHarvest) {
                    // Only when nativeHarvest fails: eternal crops get their crop block put back,
                    // and others are cleared to Empty.
                    if (actualMapping != null && actualMapping.isEternal) {
                        WorldAccess.setBlock(cd.world, bx, by, bz, actualMapping.cropBlockName);
                    } else {
                        WorldAccess.setBlock(cd.world, bx, by, bz, "Empty");
                    }
                }

                if (actualMapping != null && actualMapping.harvestItemId != null) {
                    // Example: wheat has 1..2, so 1 + nextInt(2) gives 1 or 2. Carrot has 1..1 and
                    // gives 1 without drawing a random number.
                    int harvestQty = actualMapping.harvestMin + (actualMapping.harvestMax > actualMapping.harvestMin
                            ? random.nextInt(actualMapping.harvestMax - actualMapping.harvestMin + 1) : 0);
                    cd.inventory.merge(actualMapping.harvestItemId, harvestQty, Integer::sum);
                    cd.totalItems += harvestQty;

                    // Special crops have no essence item and get none. Wheat's 2..4 gives 2 +
                    // nextInt(3). Items are credited whichever harvest path ran.
                    if (actualMapping.essenceItemId != null && actualMapping.essenceMax > 0) {
                        int essQty = actualMapping.essenceMin + (actualMapping.essenceMax > actualMapping.essenceMin
                                ? random.nextInt(actualMapping.essenceMax - actualMapping.essenceMin + 1) : 0);
                        cd.inventory.merge(actualMapping.essenceItemId, essQty, Integer::sum);
                        cd.totalItems += essQty;
                    }
                }
            }
        } catch (Exception e) {}

        // Cleared so the next scan sets it fresh from the block it finds.
        cd.harvestMapping = null;

        // Keep harvesting until inventory full (depositThreshold or more)
        boolean shouldDeposit = cd.totalItems >= config.depositThreshold;

        // Example with the default 16 and wheat, which gives 3..6 items per harvest: it takes
        // three to six harvests before the farmer goes back.
        if (shouldDeposit) {
            // Inventory full - walk to chest
            Ref<EntityStore> fRef = cd.world.getEntityRef(cd.farmerEntityUuid);
            // The farmer ref is looked up again; the marker above the chest is only spawned if the
            // farmer is still valid.
            if (fRef != null && fRef.isValid()) {
                spawnMarkerAt(cd, store, fRef, cd.chestX, cd.chestY + 1, cd.chestZ);
            }
            cd.state = FarmerState.MOVING_TO_CHEST;
            // Starts the returnTimeoutMs timer used in MOVING_TO_CHEST.
            cd.stuckSince = System.currentTimeMillis();
        } else {
            // Keep harvesting
            cd.state = FarmerState.SCANNING;
        }
    }

    // ========== Block Scanning ==========

    /**
     * Find nearest mature crop - applies config filter directly.
     * Only searches mature block IDs that the farmer is configured to harvest.
     */
    @Nullable
    private int[] findNearestMatureCrop(World world, Vector3d center, ChestData cd) {
        // No seed in chest = no crops to find
        if (cd.cropMapping == null) return null;

        // Any known mature crop in range counts, not just the chest's own crop. The mature block's
        // ID picks harvestMapping, so a chest can harvest crops of other kinds.
        CropMapping nearestMapping = null;

        IntOpenHashSet searchIds = config.enableSpecialCrops ? allMatureIds : standardMatureIds;
        if (searchIds.isEmpty()) return null;

        // result[3] is the block ID that was found; it is used to look up the crop.
        int[] result = findNearestBlockByIds(world, center, searchIds, cd);
        if (result == null) {
            cd.harvestMapping = null;
            return null;
        }

        nearestMapping = matureIdToMapping.get(result[3]);
        // Falls back to the chest's crop when the found ID has no mapping.
        if (nearestMapping == null) nearestMapping = cd.cropMapping;

        cd.harvestMapping = nearestMapping;
        return new int[]{result[0], result[1], result[2]};
    }

    /**
     * Returns the space above suitable ground, not the ground itself. It searches a cube around
     * the farmer, skipping columns beyond maxWorkRadius from the chest. Example: chest at x = 0,
     * farmer at x = 25, radius 16 gives columns 9..41, of which 33..41 are skipped. Ties keep the
     * first match, in order of dx, then dz, then height.
     */
    @Nullable
    private int[] findNearestEmptyFarmland(World world, Vector3d center, ChestData cd) {
        // Only scan the ground block for this crop
        IntOpenHashSet searchIds = (cd.cropMapping != null) ? cd.cropMapping.groundBlockIds : farmlandIds;
        // An empty ground set, for example when the crop's ground block did not resolve, means
        // nothing gets planted.
        if (searchIds.isEmpty()) return null;

        int cx = (int) Math.floor(center.x());
        int cy = (int) Math.floor(center.y());
        int cz = (int) Math.floor(center.z());
        int range = config.scanRadius;

        ChunkStore chunkStore = world.getChunkStore();
        int[] nearest = null;
        double nearestDist = Double.MAX_VALUE;

        for (int dx = -range; dx <= range; dx++) {
            for (int dz = -range; dz <= range; dz++) {
                int bx = cx + dx;
                int bz = cz + dz;
                // Uses the larger of the x and z offsets from the chest, so the work area is a
                // square.
                if (Math.max(Math.abs(bx - cd.chestX), Math.abs(bz - cd.chestZ)) > config.maxWorkRadius) continue;

                int chunkX = ChunkUtil.chunkCoordinate(bx);
                int chunkZ = ChunkUtil.chunkCoordinate(bz);
                long chunkIdx = ChunkUtil.indexChunk(chunkX, chunkZ);
                // Columns in unloaded chunks are skipped.
                if (chunkStore.getChunkReference(chunkIdx) == null) continue;

                int minY = Math.max(0, cy - range);
                // Capped at 318, so the planting space by + 1 stays within 319.
                int maxY = Math.min(318, cy + range);

                for (int by = minY; by <= maxY; by++) {
                    try {
                        // Check block at this Y is ground for this crop
                        int blockId = WorldAccess.getBlock(world, bx, by, bz);
                        if (!searchIds.contains(blockId)) continue;

                        // Check block above is empty
                        int blockAboveId = WorldAccess.getBlock(world, bx, by + 1, bz);
                        if (!emptyBlockIds.contains(blockAboveId)) continue;

                        // Check the planting spot is reachable
                        if (!isReachable(world, bx, by + 1, bz)) continue;

                        // Block above the planting spot must be empty too
                        if (by + 2 <= 319) {
                            // Requires two free blocks above the ground. This check is skipped at
                            // the world top.
                            int twoAbove = WorldAccess.getBlock(world, bx, by + 2, bz);
                            if (!emptyBlockIds.contains(twoAbove)) continue;
                        }

                        // Distance is measured from the farmer's block, using the loop offsets for
                        // x and z.
                        double dist = Math.sqrt(dx * dx + (by - cy) * (by - cy) + dz * dz);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            // The planting space is what gets returned, one block above the ground
                            // block that was found.
                            nearest = new int[]{bx, by + 1, bz};
                        }
                    } catch (Exception e) {}
                }
            }
        }

        return nearest;
    }

    /**
     * Find the nearest block whose ID is in the given set near the farmer, limited to maxWorkRadius from chest.
     * The block must be reachable and have an empty block above it.
     * Returns {x, y, z, blockId} or null.
     */
    @Nullable
    private int[] findNearestBlockByIds(World world, Vector3d center, IntOpenHashSet targetIds, ChestData cd) {
        // Same search as for empty farmland, but the target is the block itself, y may reach 319,
        // and only one free block is needed above it. Returns {x, y, z, blockId}, so the caller
        // knows which crop was found.
        if (targetIds.isEmpty()) return null;
        int cx = (int) Math.floor(center.x());
        int cy = (int) Math.floor(center.y());
        int cz = (int) Math.floor(center.z());
        int range = config.scanRadius;

        ChunkStore chunkStore = world.getChunkStore();
        int[] nearest = null;
        double nearestDist = Double.MAX_VALUE;

        for (int dx = -range; dx <= range; dx++) {
            for (int dz = -range; dz <= range; dz++) {
                int bx = cx + dx;
                int bz = cz + dz;
                if (Math.max(Math.abs(bx - cd.chestX), Math.abs(bz - cd.chestZ)) > config.maxWorkRadius) continue;

                int chunkX = ChunkUtil.chunkCoordinate(bx);
                int chunkZ = ChunkUtil.chunkCoordinate(bz);
                long chunkIdx = ChunkUtil.indexChunk(chunkX, chunkZ);
                if (chunkStore.getChunkReference(chunkIdx) == null) continue;

                int minY = Math.max(0, cy - range);
                int maxY = Math.min(319, cy + range);

                for (int by = minY; by <= maxY; by++) {
                    try {
                        int blockId = WorldAccess.getBlock(world, bx, by, bz);
                        if (!targetIds.contains(blockId)) continue;
                        // A crop the farmer cannot stand next to is skipped.
                        if (!isReachable(world, bx, by, bz)) continue;

                        // Block above must be air/empty
                        if (by + 1 <= 319) {
                            // Crops covered by a block are skipped.
                            int blockAboveId = WorldAccess.getBlock(world, bx, by + 1, bz);
                            if (!emptyBlockIds.contains(blockAboveId)) continue;
                        }

                        double dist = Math.sqrt(dx * dx + (by - cy) * (by - cy) + dz * dz);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            // blockId is included so the caller can look up the crop.
                            nearest = new int[]{bx, by, bz, blockId};
                        }
                    } catch (Exception e) {}
                }
            }
        }

        return nearest;
    }

    /**
     * Find the nearest block with a specific ID near the farmer, limited to maxWorkRadius from chest.
     * The block must be reachable and have an empty block above it.
     * Returns {x, y, z} or null.
     */
    @Nullable
    private int[] findNearestBlockById(World world, Vector3d center, int targetBlockId, ChestData cd) {
        // Same search for a single block ID. A negative ID, such as the -1 of an unresolved
        // matureBlockId, returns null at once.
        if (targetBlockId < 0) return null;
        int cx = (int) Math.floor(center.x());
        int cy = (int) Math.floor(center.y());
        int cz = (int) Math.floor(center.z());
        int range = config.scanRadius;

        ChunkStore chunkStore = world.getChunkStore();
        int[] nearest = null;
        double nearestDist = Double.MAX_VALUE;

        for (int dx = -range; dx <= range; dx++) {
            for (int dz = -range; dz <= range; dz++) {
                int bx = cx + dx;
                int bz = cz + dz;
                if (Math.max(Math.abs(bx - cd.chestX), Math.abs(bz - cd.chestZ)) > config.maxWorkRadius) continue;

                int chunkX = ChunkUtil.chunkCoordinate(bx);
                int chunkZ = ChunkUtil.chunkCoordinate(bz);
                long chunkIdx = ChunkUtil.indexChunk(chunkX, chunkZ);
                if (chunkStore.getChunkReference(chunkIdx) == null) continue;

                int minY = Math.max(0, cy - range);
                int maxY = Math.min(319, cy + range);

                for (int by = minY; by <= maxY; by++) {
                    try {
                        int blockId = WorldAccess.getBlock(world, bx, by, bz);
                        if (blockId != targetBlockId) continue;
                        if (!isReachable(world, bx, by, bz)) continue;

                        // Block above must be air/empty
                        if (by + 1 <= 319) {
                            int blockAboveId = WorldAccess.getBlock(world, bx, by + 1, bz);
                            if (!emptyBlockIds.contains(blockAboveId)) continue;
                        }

                        double dist = Math.sqrt(dx * dx + (by - cy) * (by - cy) + dz * dz);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearest = new int[]{bx, by, bz};
                        }
                    } catch (Exception e) {}
                }
            }
        }

        return nearest;
    }

    /**
     * Check if a block position is reachable: a neighbouring column (or the column itself)
     * must have two stacked empty blocks near the target height.
     * Allows farmer to walk on stairs, platforms, elevated terrain.
     * Player height = 2 blocks (feet + head).
     */
    private boolean isReachable(World world, int bx, int by, int bz) {
        // Tries standing spots in this order: level with the target, one below, and one above on
        // each side; then above the target itself; then two below on each side and straight below.
        // Example: a target at y = 64 with free blocks at x + 1, y 64 and 65 passes the first
        // check. Heights outside 0..319 count as free through isEmpty.
        int[][] dirs = {{1,0},{-1,0},{0,1},{0,-1}};

        for (int[] dir : dirs) {
            int adjX = bx + dir[0];
            int adjZ = bz + dir[1];

            // Flat: feet+head air (crop occupies body level)
            if (isEmpty(world, adjX, by, adjZ) && isEmpty(world, adjX, by + 1, adjZ))
                return true;

            // 1 down
            if (isEmpty(world, adjX, by - 1, adjZ) && isEmpty(world, adjX, by, adjZ))
                return true;

            // 1 up: stairs/elevated, feet+head
            if (isEmpty(world, adjX, by + 1, adjZ) && isEmpty(world, adjX, by + 2, adjZ))
                return true;
        }

        // Straight up: feet+head above crop body
        if (isEmpty(world, bx, by + 1, bz) && isEmpty(world, bx, by + 2, bz))
            return true;

        // 2 down: deep pit
        for (int[] dir : dirs) {
            int adjX = bx + dir[0];
            int adjZ = bz + dir[1];
            if (isEmpty(world, adjX, by - 2, adjZ) && isEmpty(world, adjX, by - 1, adjZ))
                return true;
        }

        // Straight down 2
        if (isEmpty(world, bx, by - 2, bz) && isEmpty(world, bx, by - 1, bz))
            return true;

        return false;
    }

    /**
     * Heights outside 0..319 count as free. So does a null type or ID, an ID containing "Empty",
     * an empty ID, or any exception.
     */
    private boolean isEmpty(World world, int x, int y, int z) {
        if (y < 0 || y > 319) return true;
        try {
            BlockType bt = WorldAccess.getBlockType(world, new Vector3i(x, y, z));
            return bt == null || bt.getId() == null || bt.getId().contains("Empty") || bt.getId().isEmpty();
        } catch (Exception e) { return true; }
    }

    // ========== Chest Inventory ==========

    private boolean checkSeedStillInChest(ChestData cd) {
        // True only if some slot holds exactly the seed of the current crop. No crop or no
        // container gives false and ends the farm; an exception gives true.
        if (cd.cropMapping == null) return false;
        try {
            ItemContainerBlock containerBlock = BlockModule.getComponent(
                    ItemContainerBlock.getComponentType(), cd.world, cd.chestX, cd.chestY, cd.chestZ);
            if (containerBlock == null) return false;

            SimpleItemContainer container = containerBlock.getItemContainer();
            for (short slot = 0; slot < container.getCapacity(); slot++) {
                ItemStack stack = container.getItemStack(slot);
                if (stack != null && cd.cropMapping.seedItemId.equals(stack.getItemId())) return true;
            }
            return false;
        } catch (Exception e) {
            return true; // Assume present on error
        }
    }

    /**
     * Moves each carried stack into the chest, and keeps whatever did not fit. Example: 10 wheat
     * carried, the chest takes 6, addItemStack returns 4; 4 stay carried and totalItems drops by
     * 6. Returns whether anything went in.
     */
    private boolean depositItems(ChestData cd) {
        if (cd.inventory.isEmpty()) return false;
        try {
            ItemContainerBlock containerBlock = BlockModule.getComponent(
                    ItemContainerBlock.getComponentType(), cd.world, cd.chestX, cd.chestY, cd.chestZ);
            if (containerBlock == null) return false;

            SimpleItemContainer container = containerBlock.getItemContainer();
            int deposited = 0;
            for (Map.Entry<String, Integer> entry : cd.inventory.entrySet()) {
                try {
                    ItemStack item = new ItemStack(entry.getKey(), entry.getValue());
                    ItemStack rest = container.addItemStack(item);
                    int left = rest == null ? 0 : rest.getQuantity();
                    deposited += entry.getValue() - left;
                    entry.setValue(left);
                } catch (Exception e) {}
            }
            // Items that did not fit stay carried until the next deposit.
            cd.inventory.values().removeIf(n -> n == 0);
            cd.totalItems -= deposited;
            return deposited > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * "Full" means no empty slot. Partial stacks that still have room do not count, so a chest of
     * partial stacks reads as full. A missing container or an exception also counts as full.
     */
    private boolean isChestFull(ChestData cd) {
        try {
            ItemContainerBlock containerBlock = BlockModule.getComponent(
                    ItemContainerBlock.getComponentType(), cd.world, cd.chestX, cd.chestY, cd.chestZ);
            if (containerBlock == null) return true;

            SimpleItemContainer container = containerBlock.getItemContainer();
            for (short slot = 0; slot < container.getCapacity(); slot++) {
                ItemStack stack = container.getItemStack(slot);
                if (stack == null || stack.getItemId() == null || stack.getItemId().isEmpty()) {
                    return false; // Found empty slot
                }
            }
            return true; // All slots full
        } catch (Exception e) {
            return true; // Assume full on error
        }
    }

    // ========== NPC Management ==========

    private void spawnFarmerAtChest(ChestData cd) {
        // Queues the spawn on the chest's world even when already on that thread, so
        // farmerEntityUuid is set only after the current task finishes. The old farmer and marker
        // of this chest are cleared first by cleanupFarmersNearChest.
        if (farmerRoleIndex < 0) return;

        cd.world.execute(() -> {
            try {
                Store<EntityStore> store = cd.world.getEntityStore().getStore();
                // Clean up any orphaned farmers near this chest before spawning new one
                cleanupFarmersNearChest(cd, store);
                // Spawns above the centre of the chest block.
                Vector3d spawnPos = new Vector3d(cd.chestX + 0.5, cd.chestY + 1.0, cd.chestZ + 0.5);
                Rotation3f spawnRot = new Rotation3f(0, 0, 0);

                Pair<Ref<EntityStore>, ?> result = NPCPlugin.get().spawnEntity(
                        store, farmerRoleIndex, spawnPos, spawnRot, null, null);
                // If the spawn fails, farmerEntityUuid is left unchanged.
                if (result == null) return;

                UUIDComponent uuidComp = store.getComponent(
                        result.first(), UUIDComponent.getComponentType());
                if (uuidComp != null) {
                    cd.farmerEntityUuid = uuidComp.getUuid();
                }
            } catch (Exception e) {}
        });
    }

    /**
     * Spawn marker via NPC role FenmenexFarmerMarker.
     * Scale is overridden via ModelComponent for a tiny invisible marker.
     */
    private void spawnMarkerAt(ChestData cd, Store<EntityStore> store, Ref<EntityStore> farmerRef, int x, int y, int z) {
        // Each chest has one marker; any existing one is removed before the new one is spawned.
        if (cd.markerEntityUuid != null) {
            removeMarker(cd, store);
        }

        // The old marker is removed even when the marker role is missing, so in that case the
        // chest ends up with no marker.
        if (markerRoleIndex < 0) return;

        try {
            // Spawns at the centre of the block column, at the height given.
            Pair<Ref<EntityStore>, ?> result = NPCPlugin.get().spawnEntity(
                    store, markerRoleIndex,
                    new Vector3d(x + 0.5, y, z + 0.5),
                    new Rotation3f(0, 0, 0), null, null);
            if (result != null) {
                Ref<EntityStore> markerRef = result.first();
                UUIDComponent markerUuidComp = store.getComponent(markerRef, UUIDComponent.getComponentType());
                if (markerUuidComp != null) {
                    cd.markerEntityUuid = markerUuidComp.getUuid();
                }

                // Set scale to 0.01 via ModelComponent (looked up by reflection)
                try {
                    // Any failure in this reflection block leaves the marker at its normal size;
                    // the target is still set below.
                    Class<?> modelCompClass = Class.forName("com.hypixel.hytale.server.core.modules.entity.component.ModelComponent");
                    Object modelCompType = modelCompClass.getMethod("getComponentType").invoke(null);
                    Object modelComp = store.getComponent(markerRef, (ComponentType) modelCompType);
                    if (modelComp != null) {
                        Object model = modelCompClass.getMethod("getModel").invoke(modelComp);
                        // Set scale field directly
                        Field scaleField = model.getClass().getDeclaredField("scale");
                        scaleField.setAccessible(true);
                        scaleField.setFloat(model, 0.01f);
                        // Mark network outdated so scale syncs to client
                        Field outdatedField = modelCompClass.getDeclaredField("isNetworkOutdated");
                        outdatedField.setAccessible(true);
                        outdatedField.setBoolean(modelComp, true);
                        store.putComponent(markerRef, (ComponentType) modelCompType, (Component) modelComp);
                    }
                } catch (Exception scaleEx) {
                }

                // The farmer ref may have become stale since the caller looked it up.
                if (farmerRef.isValid()) {
                    setLockedTarget(farmerRef, store, markerRef);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Clears the UUID even if the entity is already gone. The entity is removed on the store
     * directly, so callers must already be on the world thread.
     */
    private void removeMarker(ChestData cd, Store<EntityStore> store) {
        if (cd.markerEntityUuid == null) return;

        try {
            Ref<EntityStore> markerRef = cd.world.getEntityRef(cd.markerEntityUuid);
            if (markerRef != null && markerRef.isValid()) {
                store.removeEntity(markerRef, RemoveReason.REMOVE);
            }
        } catch (Exception e) {}

        cd.markerEntityUuid = null;
    }

    /**
     * Places the farmer at chest height, one block along x from the chest's centre, and writes the
     * transform back to the store.
     */
    private void teleportFarmerToChest(ChestData cd, Store<EntityStore> store, Ref<EntityStore> farmerRef) {
        try {
            TransformComponent transform = store.getComponent(
                    farmerRef, TransformComponent.getComponentType());
            if (transform != null) {
                transform.setPosition(new Vector3d(cd.chestX + 1.5, cd.chestY, cd.chestZ + 0.5));
                store.putComponent(farmerRef, TransformComponent.getComponentType(), transform);
            }
        } catch (Exception e) {}
    }

    /**
     * Looks the entity up right away and queues the removal on the world thread. The ref is
     * checked again when the task runs, in case the entity was removed in between.
     */
    private void despawnEntity(UUID entityUuid, World world) {
        if (entityUuid == null || world == null) return;
        try {
            Ref<EntityStore> ref = world.getEntityRef(entityUuid);
            if (ref != null && ref.isValid()) {
                world.execute(() -> {
                    try {
                        if (ref.isValid()) {
                            Store<EntityStore> s = world.getEntityStore().getStore();
                            s.removeEntity(ref, RemoveReason.REMOVE);
                        }
                    } catch (Exception e) {}
                });
            }
        } catch (Exception e) {}
    }

    // ========== Locked Target ==========

    private void setLockedTarget(Ref<EntityStore> farmerRef, Store<EntityStore> store, Ref<EntityStore> markerRef) {
        // Sets the marker as the farmer's marked entity, both under the name "LockedTarget" and at
        // slot 0. It does nothing unless the farmer has both the NPC component and
        // MarkedEntitySupport.
        try {
            NPCEntity npc = store.getComponent(farmerRef, NPCEntity.getComponentType());
            if (npc == null) return;

            MarkedEntitySupport markedSupport = store.getComponent(
                    farmerRef, MarkedEntitySupport.getComponentType());
            if (markedSupport == null) return;

            markedSupport.setMarkedEntity("LockedTarget", markerRef);
            markedSupport.setMarkedEntity(0, markerRef); // key 0 fallback
        } catch (Exception e) {}
    }

    // ========== Util ==========

    private double distance(Vector3d farmerPos, int targetX, int targetY, int targetZ) {
        // Distance to the block's horizontal centre, with y taken as is. Example: farmer (3.5, 64,
        // 10.0) and block (3, 64, 7) give dz = 2.5, so the distance is 2.5.
        double dx = farmerPos.x() - (targetX + 0.5);
        double dy = farmerPos.y() - targetY;
        double dz = farmerPos.z() - (targetZ + 0.5);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
