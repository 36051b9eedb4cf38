// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import it.unimi.dsi.fastutil.Pair;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joml.Vector3d;

public class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();

    private final List<Role> roles = new CopyOnWriteArrayList<>();

    public static NPCPlugin get() {
        return INSTANCE;
    }

    // A role resolves only when its definition Server/NPC/Roles/<name>.json is on the class path;
    // else the index is -1.
    public synchronized int getIndex(String name) {
        for (Role role : roles) {
            if (role.getName().equals(name)) return role.getRoleIndex();
        }
        try (InputStream in = NPCPlugin.class.getClassLoader().getResourceAsStream("Server/NPC/Roles/" + name + ".json")) {
            if (in == null) return -1;
            JsonObject definition = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            roles.add(new Role(roles.size(), name, definition.get("MaxSpeed").getAsDouble()));
            return roles.size() - 1;
        } catch (Exception e) {
            return -1;
        }
    }

    // model and onSpawn are not used by this stand-in.
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position,
                                                         Rotation3f rotation, Object model, Object onSpawn) {
        if (roleIndex < 0 || roleIndex >= roles.size()) return null;
        NPCEntity npc = new NPCEntity(roles.get(roleIndex));
        Holder<EntityStore> holder = new Holder<>();
        holder.putComponent(NPCEntity.getComponentType(), npc);
        holder.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        holder.putComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position)));
        holder.putComponent(MarkedEntitySupport.getComponentType(), new MarkedEntitySupport());
        holder.putComponent(ModelComponent.getComponentType(), new ModelComponent());
        return Pair.of(store.addEntity(holder, AddReason.SPAWN), npc);
    }

    // Each NPC walks in a straight line toward its locked target, at its role's speed.
    public void tick(Store<EntityStore> store, double seconds) {
        for (Ref<EntityStore> ref : store.getEntities()) {
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            MarkedEntitySupport marked = store.getComponent(ref, MarkedEntitySupport.getComponentType());
            if (npc == null || marked == null) continue;
            Ref<EntityStore> target = marked.getMarkedEntity("LockedTarget");
            TransformComponent to = target == null ? null : store.getComponent(target, TransformComponent.getComponentType());
            TransformComponent from = store.getComponent(ref, TransformComponent.getComponentType());
            if (to == null || from == null) continue;
            Vector3d step = new Vector3d(to.getPosition()).sub(from.getPosition());
            double max = npc.getRole().getMaxSpeed() * seconds;
            if (step.length() > max) step.normalize(max);
            from.setPosition(new Vector3d(from.getPosition()).add(step));
        }
    }
}
