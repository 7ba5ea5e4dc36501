// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A plugin the server sets up, starts and then counts as enabled. */
public abstract class PluginBase {
    private final HytaleLogger logger;
    volatile boolean enabled;

    protected PluginBase(JavaPluginInit init) {
        this.logger = new HytaleLogger(init.identifier().toString());
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return EntityStore.REGISTRY;
    }
}
