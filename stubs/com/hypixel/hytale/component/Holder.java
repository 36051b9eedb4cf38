// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

// The components of an entity before it is added to a store.
public class Holder<ECS> {
    final Map<ComponentType<ECS, ?>, Object> components = new LinkedHashMap<>();

    public <T> void putComponent(ComponentType<ECS, T> type, T component) {
        components.put(type, component);
    }

    public <T> void addComponent(ComponentType<ECS, T> type, T component) {
        components.put(type, component);
    }
}
