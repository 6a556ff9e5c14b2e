// Stand-in for Minecraft 1.21.1: plain array-backed container.
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Array-backed slots; setChanged here does nothing, whereas the game's SimpleContainer notifies
 * its listeners, and setItem stores the stack without limiting its count.
 */
public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.length; }

    @Override public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = Container.removeItem(items, slot, amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (!s.isEmpty()) items[slot] = ItemStack.EMPTY;
        return s;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
        setChanged();
    }

    @Override public void setChanged() {
    }

    @Override public boolean stillValid(Player player) { return true; }
}
