// Stand-in for Minecraft 1.21.1: crafting output slot; taking the result uses up one item of each grid slot.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
    private final TransientCraftingContainer craftSlots;

    public ResultSlot(TransientCraftingContainer craftSlots, Container result, int slot) {
        super(result, slot);
        this.craftSlots = craftSlots;
    }

    @Override public boolean mayPlace(ItemStack stack) { return false; }

    /** A result is always taken whole. */
    @Override public ItemStack remove(int amount) { return super.remove(getItem().getCount()); }

    @Override public void onTake(Player player, ItemStack stack) {
        for (int i = 0; i < craftSlots.getContainerSize(); i++)
            if (!craftSlots.getItem(i).isEmpty()) craftSlots.removeItem(i, 1);
    }
}
