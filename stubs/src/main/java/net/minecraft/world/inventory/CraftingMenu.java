// Stand-in for Minecraft 1.21.1: crafting-table menu: 0 result, 1-9 grid (row-major), 10-36 main, 37-45 hotbar.
package net.minecraft.world.inventory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public class CraftingMenu extends RecipeBookMenu {
    private final BlockPos tablePos;

    /** {@code tablePos}: the crafting table this menu belongs to (the menu closes when it is gone or out of reach). */
    public CraftingMenu(int containerId, Inventory inventory, BlockPos tablePos) {
        super(containerId, inventory.player, 3, 3);
        this.tablePos = tablePos;
        addPlayerSlots(inventory);
    }

    @Override public boolean stillValid(Player player) {
        return player.level().getBlockState(tablePos).is(Blocks.CRAFTING_TABLE)
                && player.canInteractWithBlock(tablePos, 4.0);
    }

    /** Result: craft into the inventory; grid: to the inventory; inventory: into the grid, else main <-> hotbar. */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (index == 0) return takeResult(player, 10, 46);
        if (index < 10) return moveToFirst(index, 10, 46, 0);
        if (index < 37) return moveToFirst(index, 1, 10, 0, 37, 46, 0);
        return moveToFirst(index, 1, 10, 0, 10, 37, 0);
    }
}
