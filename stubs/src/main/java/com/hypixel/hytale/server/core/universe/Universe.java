// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.physics.component.PhysicsValues;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The worlds by name and the players online. */
public final class Universe {
    private static final Universe INSTANCE = new Universe();

    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();

    public static Universe get() {
        return INSTANCE;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<PlayerRef> getPlayers() {
        return players;
    }

    /** Host: makes a world and starts its thread. */
    public World addWorld(String name) {
        World world = new World(name);
        worlds.put(name, world);
        return world;
    }

    /** Host: a player joins the world at the position, as a new entity. */
    public PlayerRef addPlayer(String username, UUID uuid, World world, Vector3d position) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        Ref<EntityStore> ref = store.addEntity();
        PlayerRef playerRef = new PlayerRef(uuid, username, ref);
        world.run(() -> {
            store.addComponent(ref, PlayerRef.getComponentType(), playerRef);
            store.addComponent(ref, Player.getComponentType(), new Player(username));
            store.addComponent(ref, TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position)));
            store.addComponent(ref, EntityStatMap.getComponentType(), new EntityStatMap());
            store.addComponent(ref, MovementManager.getComponentType(), new MovementManager());
            store.addComponent(ref, PhysicsValues.getComponentType(), new PhysicsValues());
        });
        players.add(playerRef);
        return playerRef;
    }

    /** Host: the player leaves; the entity is gone and its Ref no longer valid. */
    public void removePlayer(PlayerRef playerRef) {
        players.remove(playerRef);
        Ref<EntityStore> ref = playerRef.getReference();
        ref.getStore().getExternalData().getWorld().run(() -> ref.getStore().removeEntity(ref));
    }
}
