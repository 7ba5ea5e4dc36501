// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DeathSystems {
    private DeathSystems() {
    }

    /** Runs when a DeathComponent is added to an entity its query matches. */
    public abstract static class OnDeathSystem implements ISystem<EntityStore> {
        public abstract void onComponentAdded(Ref<EntityStore> ref, DeathComponent component, Store<EntityStore> store,
                                              CommandBuffer<EntityStore> commandBuffer);
    }

    /** The engine's step that fills a death's loss from the world's DeathConfig (DeathComponent.tryAddComponent). */
    public static final class PlayerDropItemsConfig {
        private PlayerDropItemsConfig() {
        }
    }

    /** The engine's step that drops a dead player's items; the stand-in drops none. */
    public static final class DropPlayerDeathItems {
        private DropPlayerDeathItems() {
        }
    }
}
