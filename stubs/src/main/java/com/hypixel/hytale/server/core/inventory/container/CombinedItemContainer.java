// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** Slots that each hold an ItemStack or nothing. */
public final class CombinedItemContainer {
    private final ItemStack[] slots;

    public CombinedItemContainer(short capacity) {
        this.slots = new ItemStack[capacity];
    }

    public short getCapacity() {
        return (short) slots.length;
    }

    public synchronized ItemStack getItemStack(short slot) {
        return slots[slot];
    }

    public synchronized void setItemStackForSlot(short slot, ItemStack itemStack) {
        slots[slot] = itemStack;
    }

    public synchronized void removeItemStackFromSlot(short slot) {
        slots[slot] = null;
    }

    public synchronized void removeItemStackFromSlot(short slot, int quantity) {
        ItemStack left = slots[slot].withQuantity(slots[slot].getQuantity() - quantity);
        slots[slot] = left.isEmpty() ? null : left;
    }
}
