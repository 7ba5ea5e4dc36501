// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** An online player's identity, entity and connection; records and prints the chat it receives. */
public final class PlayerRef implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>("PlayerRef");

    private final UUID uuid;
    private final String username;
    private final Ref<EntityStore> reference;
    private final PacketHandler packetHandler;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    PlayerRef(UUID uuid, String username, Ref<EntityStore> reference) {
        this.uuid = uuid;
        this.username = username;
        this.reference = reference;
        this.packetHandler = new PacketHandler(username);
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    public void sendMessage(Message message) {
        messages.add(message.rawText());
        System.out.println("[chat → " + username + "] " + message.rawText());
    }

    public List<String> getMessages() {
        return messages;
    }
}
