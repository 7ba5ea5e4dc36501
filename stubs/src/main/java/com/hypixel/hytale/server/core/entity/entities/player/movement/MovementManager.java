// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.entity.entities.player.movement;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.physics.component.PhysicsValues;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player's default and current movement settings. */
public final class MovementManager implements Component<EntityStore> {
    private static final ComponentType<EntityStore, MovementManager> TYPE = new ComponentType<>("MovementManager");

    private volatile MovementSettings defaultSettings;
    private volatile MovementSettings settings;

    public MovementManager() {
        setDefaultSettings(MovementConfig.getAssetMap().getAsset("BuiltinDefault"), null, GameMode.Adventure);
        applyDefaultSettings();
    }

    public static ComponentType<EntityStore, MovementManager> getComponentType() {
        return TYPE;
    }

    public void setDefaultSettings(MovementConfig config, PhysicsValues physicsValues, GameMode gameMode) {
        defaultSettings = config.getSettings().copy();
    }

    public MovementSettings getDefaultSettings() {
        return defaultSettings;
    }

    public void applyDefaultSettings() {
        settings = defaultSettings.copy();
    }

    public MovementSettings getSettings() {
        return settings;
    }

    /** Sends the current settings to the client. */
    public void update(PacketHandler packetHandler) {
        packetHandler.writeNoCache(settings.copy());
    }
}
