// Stand-in for Minecraft 1.21.1: a fixed set of item slots (chests, inventories, crafting grids).
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    /** Splits up to {@code amount} items off the slot and returns them. */
    ItemStack removeItem(int slot, int amount);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() {
        return 64;
    }

    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    void setChanged();

    boolean stillValid(Player player);

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    /** Splits up to {@code amount} items off {@code slots[slot]} (empty outside the array) and returns them. */
    static ItemStack removeItem(ItemStack[] slots, int slot, int amount) {
        ItemStack s = slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.EMPTY;
        if (s.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        int n = Math.min(amount, s.getCount());
        ItemStack taken = s.copyWithCount(n);
        if (n == s.getCount()) slots[slot] = ItemStack.EMPTY; else s.setCount(s.getCount() - n);
        return taken;
    }
}
