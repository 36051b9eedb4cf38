// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joml.Vector3d;

// The worlds and online players of the server.
public class Universe {
    private static volatile Universe instance = new Universe();

    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();

    public static Universe get() {
        return instance;
    }

    public Map<String, World> getWorlds() {
        return worlds;
    }

    public List<PlayerRef> getPlayers() {
        return players;
    }

    public World getWorld(UUID uuid) {
        for (World world : worlds.values()) {
            if (world.getUuid().equals(uuid)) return world;
        }
        return null;
    }

    // Host side: a new, empty universe, worlds and players joining it.
    public static Universe reset() {
        instance.worlds.values().forEach(World::shutdown);
        instance = new Universe();
        return instance;
    }

    public World addWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public PlayerRef addPlayer(World world, double x, double y, double z) {
        Vector3d position = new Vector3d(x, y, z);
        PlayerRef player = new PlayerRef(UUID.randomUUID(), world.getUuid(), new Transform(position));
        Holder<EntityStore> holder = new Holder<>();
        holder.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(player.getUuid()));
        holder.putComponent(Player.getComponentType(), new Player());
        holder.putComponent(TransformComponent.getComponentType(), new TransformComponent(position));
        world.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN);
        players.add(player);
        return player;
    }
}
