// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.builtin.adventure.farming.states;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.time.Instant;

// The growth state of a crop block.
public class FarmingBlock implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, FarmingBlock> TYPE = new ComponentType<>(FarmingBlock::new);

    private Instant lastTickGameTime;
    private String currentStageSet;
    private float growthProgress;
    private int executions;
    private int generation;

    public static ComponentType<ChunkStore, FarmingBlock> getComponentType() {
        return TYPE;
    }

    public void setLastTickGameTime(Instant time) {
        lastTickGameTime = time;
    }

    public String getCurrentStageSet() {
        return currentStageSet;
    }

    public void setCurrentStageSet(String stageSet) {
        currentStageSet = stageSet;
    }

    public void setGrowthProgress(float progress) {
        growthProgress = progress;
    }

    public void setExecutions(int executions) {
        this.executions = executions;
    }

    public int getGeneration() {
        return generation;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }
}
