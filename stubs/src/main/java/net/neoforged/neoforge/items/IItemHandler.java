// Stand-in for NeoForge 21.1: slot-based item storage; insert/extract return new stacks and never change their argument.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    /** The stack in the slot; callers must not change it. */
    ItemStack getStackInSlot(int slot);

    /** Inserts and returns the remainder (EMPTY when all fit). */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Extracts up to amount and returns what was taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);
}
