// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

// A fixed number of slots; stacks of one item hold up to MAX_STACK.
public class SimpleItemContainer {
    public static final int MAX_STACK = 100;

    private final ItemStack[] slots;

    public SimpleItemContainer(short capacity) {
        slots = new ItemStack[capacity];
    }

    public short getCapacity() {
        return (short) slots.length;
    }

    public synchronized ItemStack getItemStack(short slot) {
        return slots[slot];
    }

    public synchronized void setItemStackForSlot(short slot, ItemStack stack) {
        slots[slot] = stack;
    }

    // Fills stacks of the same item first, then empty slots; returns what did not fit, or null.
    public synchronized ItemStack addItemStack(ItemStack stack) {
        int left = stack.getQuantity();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (short i = 0; i < slots.length && left > 0; i++) {
                ItemStack s = slots[i];
                boolean fits = pass == 0 ? s != null && s.getItemId().equals(stack.getItemId()) : s == null;
                if (!fits) continue;
                int had = s == null ? 0 : s.getQuantity();
                int put = Math.min(left, MAX_STACK - had);
                if (put <= 0) continue;
                slots[i] = new ItemStack(stack.getItemId(), had + put);
                left -= put;
            }
        }
        return left > 0 ? new ItemStack(stack.getItemId(), left) : null;
    }

    public synchronized int count(String itemId) {
        int n = 0;
        for (ItemStack s : slots) {
            if (s != null && s.getItemId().equals(itemId)) n += s.getQuantity();
        }
        return n;
    }
}
