// Stand-in for Minecraft 1.21.1: player inventory, 0..8 hotbar, 9..35 main, 36..39 armour, 40 off hand.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public final Player player;
    /** Selected hotbar slot 0..8. */
    public int selected;
    private final ItemStack[] slots = new ItemStack[41];

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    public ItemStack getSelected() { return getItem(selected); }

    /**
     * Merges into stacks of the same item (selected slot, off hand, then 0..35), then into empty main slots.
     * True when all was taken; otherwise the stack keeps the rest, except in creative mode where the rest is deleted.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before;
        do {
            before = stack.getCount();
            addResource(stack);
        } while (!stack.isEmpty() && stack.getCount() < before);
        if (!stack.isEmpty() && player.isCreative()) {
            stack.setCount(0);
            return true;
        }
        return stack.isEmpty();
    }

    /** Like add, but what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        while (!stack.isEmpty()) {
            int before = stack.getCount();
            addResource(stack);
            if (stack.getCount() == before) {
                player.drop(stack, false);
                return;
            }
        }
    }

    private void addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot < 0) slot = getFreeSlot();
        if (slot < 0) return;
        ItemStack dest = slots[slot];
        int n = Math.min(stack.getCount(), getMaxStackSize(stack) - dest.getCount());
        if (n <= 0) return;
        if (dest.isEmpty()) slots[slot] = stack.copyWithCount(n); else dest.setCount(dest.getCount() + n);
        stack.setCount(stack.getCount() - n);
    }

    private int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRoomFor(slots[selected], stack)) return selected;
        if (hasRoomFor(slots[SLOT_OFFHAND], stack)) return SLOT_OFFHAND;
        for (int i = 0; i < INVENTORY_SIZE; i++) if (hasRoomFor(slots[i], stack)) return i;
        return -1;
    }

    private boolean hasRoomFor(ItemStack dest, ItemStack stack) {
        return !dest.isEmpty() && ItemStack.isSameItemSameComponents(dest, stack) && dest.getCount() < getMaxStackSize(dest);
    }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (slots[i].isEmpty()) return i;
        return -1;
    }

    @Override public int getContainerSize() { return slots.length; }

    @Override public ItemStack getItem(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.EMPTY;
    }

    @Override public ItemStack removeItem(int slot, int amount) { return Container.removeItem(slots, slot, amount); }

    @Override public void setItem(int slot, ItemStack stack) { slots[slot] = stack; }

    @Override public void setChanged() {
    }

    @Override public boolean stillValid(Player player) { return true; }
}
