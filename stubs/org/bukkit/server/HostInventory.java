// Stand-in for the Minecraft server (the host): part of the stand-in server itself, which runs this plug-in in place of a real server.
package org.bukkit.server;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import java.util.Arrays;
import java.util.HashMap;

/** The host's inventory: a row of slots holding items. */
public final class HostInventory implements PlayerInventory {
    private final ItemStack[] slots;

    public HostInventory(int size) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        this.slots = new ItemStack[size];
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            // Slots are filled strictly in index order, so an earlier empty slot is used before a
            // later part-full similar stack; Bukkit's addItem tops up part-full stacks first.
            for (int slot = 0; slot < slots.length && item.getAmount() > 0; slot++) {
                ItemStack present = slots[slot];
                if (present == null) {
                    slots[slot] = item.clone();
                    slots[slot].setAmount(Math.min(item.getAmount(), item.getMaxStackSize()));
                    item.setAmount(item.getAmount() - slots[slot].getAmount());
                } else if (present.isSimilar(item) && present.getAmount() < present.getMaxStackSize()) {
                    int moved = Math.min(item.getAmount(), present.getMaxStackSize() - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            if (item.getAmount() > 0) leftover.put(i, item);
        }
        return leftover;
    }

    @Override
    public void remove(ItemStack item) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (item.equals(slots[slot])) slots[slot] = null;
        }
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }
}
