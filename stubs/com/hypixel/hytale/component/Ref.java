// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// An entity of a store; it goes invalid once the entity is removed.
public class Ref<ECS> {
    final Map<ComponentType<ECS, ?>, Object> components = new ConcurrentHashMap<>();
    volatile boolean valid = true;

    public boolean isValid() {
        return valid;
    }
}
