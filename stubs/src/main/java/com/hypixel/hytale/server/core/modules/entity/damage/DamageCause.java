// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.assetstore.AssetMap;

public final class DamageCause {
    private static final AssetMap<DamageCause> ASSETS = new AssetMap<DamageCause>().add("Generic", new DamageCause("Generic"));

    private final String id;

    private DamageCause(String id) {
        this.id = id;
    }

    public static AssetMap<DamageCause> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }
}
