// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.asset.type.gameplay.DeathConfig;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Marks a dead entity, with the damage that killed it and the item loss the engine will apply. */
public final class DeathComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, DeathComponent> TYPE = new ComponentType<>("DeathComponent");

    private final Damage deathInfo;
    private DeathConfig.ItemsLossMode itemsLossMode = DeathConfig.ItemsLossMode.NONE;
    private double itemsAmountLossPercentage;
    private double itemsDurabilityLossPercentage;

    private DeathComponent(Damage deathInfo) {
        this.deathInfo = deathInfo;
    }

    public static ComponentType<EntityStore, DeathComponent> getComponentType() {
        return TYPE;
    }

    /** Adds the component unless it is there, takes the loss from the world's DeathConfig, then runs the death systems. */
    public static void tryAddComponent(Store<EntityStore> store, Ref<EntityStore> ref, Damage damage) {
        if (store.getComponent(ref, TYPE) != null) return;
        DeathComponent death = new DeathComponent(damage);
        DeathConfig config = store.getExternalData().getWorld().getDeathConfig();
        if (config != null) {
            death.setItemsLossMode(config.getItemsLossMode());
            death.setItemsAmountLossPercentage(config.getItemsAmountLossPercentage());
            death.setItemsDurabilityLossPercentage(config.getItemsDurabilityLossPercentage());
        }
        store.addComponent(ref, TYPE, death);
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        String reason = damage.getSource() instanceof Damage.EnvironmentSource source ? source.getType() : "damage";
        System.out.println("[death] " + (player == null ? "entity" : player.getUsername()) + ": "
                + damage.getCause().getId() + " (" + reason + ")");
        for (ISystem<EntityStore> system : EntityStore.REGISTRY.getSystems()) {
            if (system instanceof DeathSystems.OnDeathSystem onDeath && onDeath.getQuery().test(store.getArchetype(ref))) {
                store.withCommandBuffer(buffer -> onDeath.onComponentAdded(ref, death, store, buffer));
            }
        }
    }

    public Damage getDeathInfo() {
        return deathInfo;
    }

    public DeathConfig.ItemsLossMode getItemsLossMode() {
        return itemsLossMode;
    }

    public void setItemsLossMode(DeathConfig.ItemsLossMode itemsLossMode) {
        this.itemsLossMode = itemsLossMode;
    }

    public double getItemsAmountLossPercentage() {
        return itemsAmountLossPercentage;
    }

    public void setItemsAmountLossPercentage(double itemsAmountLossPercentage) {
        this.itemsAmountLossPercentage = itemsAmountLossPercentage;
    }

    public double getItemsDurabilityLossPercentage() {
        return itemsDurabilityLossPercentage;
    }

    public void setItemsDurabilityLossPercentage(double itemsDurabilityLossPercentage) {
        this.itemsDurabilityLossPercentage = itemsDurabilityLossPercentage;
    }
}
