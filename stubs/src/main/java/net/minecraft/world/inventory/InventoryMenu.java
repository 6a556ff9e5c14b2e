// Stand-in for Minecraft 1.21.1: the player's own menu: 0 result, 1-4 2x2 grid, 5-8 armour, 9-35 main, 36-44 hotbar, 45 off hand.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Shift-clicks never route armour to the armour slots or items to the off hand, and those slots
 * accept any item, unlike the game's menu.
 */
public class InventoryMenu extends RecipeBookMenu {
    public InventoryMenu(Inventory inventory, Player owner) {
        super(0, owner, 2, 2);
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i));
        addPlayerSlots(inventory);
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND));
    }

    @Override public boolean stillValid(Player player) {
        return true;
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (index == 0) return takeResult(player, 9, 45);
        if (index < 9) return moveToFirst(index, 9, 45, 0);
        if (index < 36) return moveToFirst(index, 36, 45, 0);
        if (index < 45) return moveToFirst(index, 9, 36, 0);
        return moveToFirst(index, 9, 45, 0);
    }
}
