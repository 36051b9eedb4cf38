// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingData;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingStageData;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

// The block types by name and index; index 0 is Empty.
public class BlockTypeAssetMap {
    private final List<BlockType> assets = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> indices = new ConcurrentHashMap<>();

    BlockTypeAssetMap() {
        // The few block types of the game's assets, and the farmer chest of the plug-in's item
        // definition, that the plug-in works with.
        register(new BlockType("Empty", null, 0, null));
        register(new BlockType("Soil_Dirt", null, 0, null));
        register(new BlockType("Soil_Dirt_Tilled", null, 0, null));
        for (String state : new String[]{"Watered", "Fertilized", "Fertilized_Watered"}) {
            register(new BlockType("*Soil_Dirt_Tilled_State_Definitions_" + state, "Soil_Dirt_Tilled", 0, null));
        }
        register(new BlockType("Soil_Dirt_Crystal", null, 0, null));
        register(new BlockType("Furniture_Crude_Chest_Small", null, 18, null));
        register(new BlockType("Furniture_Farmer_Chest", null, 18, null));
        register(new BlockType("*Furniture_Farmer_Chest_State_Definitions_OpenWindow", "Furniture_Farmer_Chest", 18, null));
        registerCrop("Plant_Crop_Wheat_Block", null);
        registerCrop("Plant_Crop_Wheat_Block_Eternal", "Harvested");
        register(new BlockType("Plant_Crop_Health1_Block", null, 0, null));
        register(new BlockType("Plant_Crop_Health1", null, 0, null));
    }

    // A crop grows from its block to its StageFinal state; afterHarvest names the stage set that it
    // goes back to when harvested, null to break it instead.
    public void registerCrop(String block, String afterHarvest) {
        FarmingStageData first = new FarmingStageData(block);
        FarmingStageData last = new FarmingStageData("*" + block + "_State_Definitions_StageFinal");
        FarmingData farming = new FarmingData(Map.of("Default", new FarmingStageData[]{first, last},
                "Harvested", new FarmingStageData[]{first}), "Default", afterHarvest);
        register(new BlockType(block, null, 0, farming));
        register(new BlockType(last.getBlock(), block, 0, farming));
    }

    // A name registered again keeps its index and takes the new type.
    public synchronized int register(BlockType type) {
        Integer index = indices.get(type.getId());
        if (index != null) {
            assets.set(index, type);
            return index;
        }
        assets.add(type);
        indices.put(type.getId(), assets.size() - 1);
        return assets.size() - 1;
    }

    public int getIndex(String name) {
        return indices.getOrDefault(name, Integer.MIN_VALUE);
    }

    public BlockType getAsset(int index) {
        return index >= 0 && index < assets.size() ? assets.get(index) : null;
    }

    public Set<String> getChildren(String name) {
        return assets.stream().filter(t -> name.equals(t.getParent())).map(BlockType::getId).collect(Collectors.toSet());
    }
}
