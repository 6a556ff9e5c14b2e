// Stand-in for NeoForge 21.1: item handler view of a vanilla Container.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Unlike NeoForge's InvWrapper, which implements IItemHandlerModifiable, this stub implements only
 * IItemHandler, so it has no setStackInSlot.
 */
public class InvWrapper implements IItemHandler {
    private final Container inv;

    public InvWrapper(Container inv) {
        this.inv = inv;
    }

    @Override
    public int getSlots() {
        return inv.getContainerSize();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return inv.getItem(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack existing = inv.getItem(slot);
        if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(stack, existing)) {
            return stack;
        }
        if (!inv.canPlaceItem(slot, stack)) {
            return stack;
        }
        int room = Math.min(stack.getMaxStackSize(), getSlotLimit(slot)) - existing.getCount();
        if (room <= 0) {
            return stack;
        }
        int moved = Math.min(room, stack.getCount());
        if (!simulate) {
            inv.setItem(slot, stack.copyWithCount(existing.getCount() + moved));
            inv.setChanged();
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) {
            return ItemStack.EMPTY;
        }
        ItemStack existing = inv.getItem(slot);
        if (existing.isEmpty()) {
            return ItemStack.EMPTY;
        }
        int taken = Math.min(existing.getCount(), amount);
        if (simulate) {
            return existing.copyWithCount(taken);
        }
        ItemStack out = inv.removeItem(slot, taken);
        inv.setChanged();
        return out;
    }

    @Override
    public int getSlotLimit(int slot) {
        return inv.getMaxStackSize();
    }
}
