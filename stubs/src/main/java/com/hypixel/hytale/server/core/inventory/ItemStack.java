// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.inventory;

/** An immutable stack of one item. */
public final class ItemStack {
    private final String itemId;
    private final int quantity;
    private final double durability;
    private final double maxDurability;

    public ItemStack(String itemId, int quantity, double durability, double maxDurability) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.durability = durability;
        this.maxDurability = maxDurability;
    }

    public boolean isEmpty() {
        return quantity <= 0;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getDurability() {
        return durability;
    }

    public double getMaxDurability() {
        return maxDurability;
    }

    public ItemStack withDurability(double durability) {
        return new ItemStack(itemId, quantity, durability, maxDurability);
    }

    public ItemStack withQuantity(int quantity) {
        return new ItemStack(itemId, quantity, durability, maxDurability);
    }
}
