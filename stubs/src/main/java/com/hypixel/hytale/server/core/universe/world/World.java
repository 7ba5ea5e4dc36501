// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.gameplay.DeathConfig;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3i;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** A world: its own thread that ticks every 50 ms, its entities and its blocks. */
public class World {
    private final String name;
    private final EntityStore entityStore = new EntityStore(this);
    private final Map<Vector3i, Integer> blocks = new ConcurrentHashMap<>();
    private final ScheduledExecutorService thread;
    private volatile DeathConfig deathConfig;

    public World(String name) {
        this.name = name;
        this.thread = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread worldThread = new Thread(task, "World-" + name);
            worldThread.setDaemon(true);
            return worldThread;
        });
        thread.scheduleAtFixedRate(this::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    public String getName() {
        return name;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    /** Queues the task on the world's thread. */
    public void execute(Runnable task) {
        thread.execute(task);
    }

    /** Host: runs the task on the world's thread and waits for it. */
    public void run(Runnable task) {
        try {
            thread.submit(task).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    public DeathConfig getDeathConfig() {
        return deathConfig;
    }

    public void setDeathConfig(DeathConfig deathConfig) {
        this.deathConfig = deathConfig;
    }

    /** The index of the block type at the cell; 0 is Empty. */
    public int getBlock(int x, int y, int z) {
        return blocks.getOrDefault(new Vector3i(x, y, z), 0);
    }

    /** Sets the cell to a block type the BlockType asset map knows. */
    public void setBlock(int x, int y, int z, String blockId, int settings) {
        int index = BlockType.getAssetMap().getIndex(blockId);
        if (index < 0) throw new IllegalArgumentException("unknown block type " + blockId);
        if (index == 0) blocks.remove(new Vector3i(x, y, z));
        else blocks.put(new Vector3i(x, y, z), index);
        System.out.println("[block] " + name + " (" + x + ", " + y + ", " + z + ") = " + blockId);
    }

    /** Host: the player breaks the block; unless a system cancels the break, the cell becomes Empty. */
    public void breakBlock(PlayerRef player, int x, int y, int z) {
        run(() -> {
            if (dispatch(player.getReference(), new BreakBlockEvent(new Vector3i(x, y, z)))) setBlock(x, y, z, "Empty", 0);
        });
    }

    /** Host: the player uses the block; false when a system cancelled the use. */
    public boolean useBlock(PlayerRef player, int x, int y, int z) {
        UseBlockEvent.Pre event = new UseBlockEvent.Pre(new Vector3i(x, y, z));
        run(() -> dispatch(player.getReference(), event));
        return !event.isCancelled();
    }

    /** Host: the entity takes the damage; unless cancelled, health falls and at its minimum the entity dies. */
    public void damage(Ref<EntityStore> ref, Damage damage) {
        run(() -> {
            if (!dispatch(ref, damage)) return;
            Store<EntityStore> store = entityStore.getStore();
            EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
            if (stats == null) return;
            int health = DefaultEntityStatTypes.getHealth();
            stats.setStatValue(health, stats.get(health).get() - damage.getAmount());
            EntityStatValue left = stats.get(health);
            if (left.get() <= left.getMin()) DeathComponent.tryAddComponent(store, ref, damage);
        });
    }

    /** Hands the event to each matching event system of its type; true when nobody cancelled it. */
    @SuppressWarnings("unchecked")
    private <E extends CancellableEcsEvent> boolean dispatch(Ref<EntityStore> ref, E event) {
        Store<EntityStore> store = entityStore.getStore();
        for (ISystem<EntityStore> system : EntityStore.REGISTRY.getSystems()) {
            if (system instanceof EntityEventSystem<EntityStore, ?> events && events.getEventType().isInstance(event)
                    && system.getQuery().test(store.getArchetype(ref))) {
                store.withCommandBuffer(buffer -> ((EntityEventSystem<EntityStore, E>) events)
                        .handle(0, new ArchetypeChunk<>(store, ref), store, buffer, event));
            }
        }
        return !event.isCancelled();
    }

    /** Each ticking system for each entity its query matches, then the pending teleports. */
    private void tick() {
        try {
            Store<EntityStore> store = entityStore.getStore();
            for (ISystem<EntityStore> system : EntityStore.REGISTRY.getSystems()) {
                if (!(system instanceof EntityTickingSystem<EntityStore> ticking)) continue;
                for (Ref<EntityStore> ref : store.getRefs()) {
                    if (ticking.getQuery().test(store.getArchetype(ref))) {
                        store.withCommandBuffer(buffer -> ticking.tick(0.05f, 0, new ArchetypeChunk<>(store, ref), store, buffer));
                    }
                }
            }
            for (Ref<EntityStore> ref : store.getRefs()) {
                Teleport teleport = store.getComponent(ref, Teleport.getComponentType());
                TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
                if (teleport == null || transform == null) continue;
                transform.getPosition().set(teleport.position());
                store.tryRemoveComponent(ref, Teleport.getComponentType());
                PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
                System.out.println("[teleport] " + (player == null ? "entity" : player.getUsername()) + " to "
                        + transform.getPosition().toString(NumberFormat.getInstance(Locale.ROOT)));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
