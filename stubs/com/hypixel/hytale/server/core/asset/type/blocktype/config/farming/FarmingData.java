// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.asset.type.blocktype.config.farming;

import java.util.Map;

// How a crop grows: its stage sets, the set it starts in and the set it goes to after harvest.
public class FarmingData {
    private final Map<String, FarmingStageData[]> stages;
    private final String startingStageSet;
    private final String stageSetAfterHarvest;

    public FarmingData(Map<String, FarmingStageData[]> stages, String startingStageSet, String stageSetAfterHarvest) {
        this.stages = stages;
        this.startingStageSet = startingStageSet;
        this.stageSetAfterHarvest = stageSetAfterHarvest;
    }

    public Map<String, FarmingStageData[]> getStages() {
        return stages;
    }

    public String getStartingStageSet() {
        return startingStageSet;
    }

    public String getStageSetAfterHarvest() {
        return stageSetAfterHarvest;
    }
}
