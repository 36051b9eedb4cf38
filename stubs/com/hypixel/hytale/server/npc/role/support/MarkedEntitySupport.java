// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The entities an NPC has marked, by name or by slot; its "LockedTarget" is where it walks.
public class MarkedEntitySupport implements Component<EntityStore> {
    private static final ComponentType<EntityStore, MarkedEntitySupport> TYPE = new ComponentType<>(MarkedEntitySupport::new);

    private final Map<Object, Ref<EntityStore>> marked = new ConcurrentHashMap<>();

    public static ComponentType<EntityStore, MarkedEntitySupport> getComponentType() {
        return TYPE;
    }

    public void setMarkedEntity(String name, Ref<EntityStore> ref) {
        marked.put(name, ref);
    }

    public void setMarkedEntity(int slot, Ref<EntityStore> ref) {
        marked.put(slot, ref);
    }

    public Ref<EntityStore> getMarkedEntity(String name) {
        return marked.get(name);
    }
}
