// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.entity.entities.player.movement;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.protocol.MovementSettings;

/** A movement asset; "BuiltinDefault" is the normal walking player. */
public final class MovementConfig {
    private static final AssetMap<MovementConfig> ASSETS = new AssetMap<MovementConfig>()
            .add("BuiltinDefault", new MovementConfig(new MovementSettings(5.5f, 0.1f, 11.8f, 8.0f)));

    private final MovementSettings settings;

    private MovementConfig(MovementSettings settings) {
        this.settings = settings;
    }

    public static AssetMap<MovementConfig> getAssetMap() {
        return ASSETS;
    }

    MovementSettings getSettings() {
        return settings;
    }
}
