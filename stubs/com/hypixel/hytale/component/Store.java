// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.component;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

// Entities with components, and resources, of one world's entity or chunk store.
public class Store<ECS> {
    private final ECS externalData;
    private final Consumer<Ref<ECS>> onAdd;
    private final List<Ref<ECS>> entities = new CopyOnWriteArrayList<>();
    private final Map<ResourceType<ECS, ?>, Object> resources = new ConcurrentHashMap<>();

    public Store(ECS externalData, Consumer<Ref<ECS>> onAdd) {
        this.externalData = externalData;
        this.onAdd = onAdd;
    }

    public ECS getExternalData() {
        return externalData;
    }

    public Ref<ECS> addEntity(Holder<ECS> holder, AddReason reason) {
        Ref<ECS> ref = new Ref<>();
        ref.components.putAll(holder.components);
        entities.add(ref);
        onAdd.accept(ref);
        return ref;
    }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        ref.valid = false;
        entities.remove(ref);
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        return ref.valid ? (T) ref.components.get(type) : null;
    }

    public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        if (ref.valid) ref.components.put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <T> T ensureAndGetComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        return ref.valid ? (T) ref.components.computeIfAbsent(type, t -> type.create()) : null;
    }

    public void forEachChunk(BiConsumer<ArchetypeChunk<ECS>, CommandBuffer<ECS>> consumer) {
        consumer.accept(new ArchetypeChunk<>(List.copyOf(entities)), new CommandBuffer<>());
    }

    @SuppressWarnings("unchecked")
    public <T> T getResource(ResourceType<ECS, T> type) {
        return (T) resources.get(type);
    }

    public <T> void putResource(ResourceType<ECS, T> type, T resource) {
        resources.put(type, resource);
    }

    public List<Ref<ECS>> getEntities() {
        return List.copyOf(entities);
    }
}
