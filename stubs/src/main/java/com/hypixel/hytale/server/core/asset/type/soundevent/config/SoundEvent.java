// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.assetstore.AssetMap;

public final class SoundEvent {
    private static final AssetMap<SoundEvent> ASSETS =
            new AssetMap<SoundEvent>().add("SFX_PlayerInteractions_Pickup_Generic", new SoundEvent());

    public static AssetMap<SoundEvent> getAssetMap() {
        return ASSETS;
    }
}
