// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.asset.type.gameplay;

/** A world's rule for what a player loses on death. */
public final class DeathConfig {
    public enum ItemsLossMode {
        NONE, ALL, CONFIGURED
    }

    private final ItemsLossMode itemsLossMode;
    private final double itemsAmountLossPercentage;
    private final double itemsDurabilityLossPercentage;

    public DeathConfig(ItemsLossMode itemsLossMode, double itemsAmountLossPercentage, double itemsDurabilityLossPercentage) {
        this.itemsLossMode = itemsLossMode;
        this.itemsAmountLossPercentage = itemsAmountLossPercentage;
        this.itemsDurabilityLossPercentage = itemsDurabilityLossPercentage;
    }

    public ItemsLossMode getItemsLossMode() {
        return itemsLossMode;
    }

    public double getItemsAmountLossPercentage() {
        return itemsAmountLossPercentage;
    }

    public double getItemsDurabilityLossPercentage() {
        return itemsDurabilityLossPercentage;
    }
}
