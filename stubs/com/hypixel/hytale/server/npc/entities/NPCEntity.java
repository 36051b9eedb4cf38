// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

public class NPCEntity implements Component<EntityStore> {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>(() -> null);

    private final Role role;

    public NPCEntity(Role role) {
        this.role = role;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return TYPE;
    }

    public Role getRole() {
        return role;
    }
}
