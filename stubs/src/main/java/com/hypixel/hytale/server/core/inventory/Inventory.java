// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;

public final class Inventory {
    private final CombinedItemContainer combined = new CombinedItemContainer((short) 36);

    /** Armor, hotbar, utility and storage as one container. */
    public CombinedItemContainer getCombinedArmorHotbarUtilityStorage() {
        return combined;
    }
}
