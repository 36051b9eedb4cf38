// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.component;

import java.util.List;

// A snapshot of the entities of a store, walked by index.
public class ArchetypeChunk<ECS> {
    private final List<Ref<ECS>> refs;

    ArchetypeChunk(List<Ref<ECS>> refs) {
        this.refs = refs;
    }

    public int size() {
        return refs.size();
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(int index, ComponentType<ECS, T> type) {
        return (T) refs.get(index).components.get(type);
    }

    public Ref<ECS> getReferenceTo(int index) {
        return refs.get(index);
    }
}
