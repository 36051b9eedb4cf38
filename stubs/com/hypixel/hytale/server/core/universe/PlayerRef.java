// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

// An online player: where it is, and the messages it was sent.
public class PlayerRef {
    private final UUID uuid;
    private final UUID worldUuid;
    private final Transform transform;
    private final List<Message> messages = new CopyOnWriteArrayList<>();

    public PlayerRef(UUID uuid, UUID worldUuid, Transform transform) {
        this.uuid = uuid;
        this.worldUuid = worldUuid;
        this.transform = transform;
    }

    public UUID getUuid() {
        return uuid;
    }

    public UUID getWorldUuid() {
        return worldUuid;
    }

    public Transform getTransform() {
        return transform;
    }

    public void sendMessage(Message message) {
        messages.add(message);
    }

    public List<Message> getMessages() {
        return messages;
    }
}
