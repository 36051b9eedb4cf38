// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

// The game time of a world, moved on by the world's ticks.
public class WorldTimeResource {
    private static final ResourceType<EntityStore, WorldTimeResource> TYPE = new ResourceType<>();

    private volatile Instant gameTime = Instant.EPOCH;

    public static ResourceType<EntityStore, WorldTimeResource> getResourceType() {
        return TYPE;
    }

    public Instant getGameTime() {
        return gameTime;
    }

    public void advance(long millis) {
        gameTime = gameTime.plusMillis(millis);
    }
}
