// Stand-in for Minecraft 1.21.1: a fixed set of item slots (chests, inventories, crafting grids).
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    /** Splits up to {@code amount} items off the slot and returns them. */
    ItemStack removeItem(int slot, int amount);

    ItemStack removeItemNoUpdate(int slot);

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

    void clearContent();
}
