// Stand-in for Minecraft 1.21.1: chest-style menu: the container's rows first, then the player's 36 slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(int containerId, Inventory inventory, Container container, int rows) {
        super(containerId);
        this.container = container;
        this.containerRows = rows;
        for (int i = 0; i < rows * 9; i++) addSlot(new Slot(container, i));
        addPlayerSlots(inventory);
    }

    public static ChestMenu threeRows(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(containerId, inventory, container, 3);
    }

    @Override public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    /** Container slot: into the player's inventory (hotbar end first); player slot: into the container. */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        int n = containerRows * 9;
        return index < n ? moveToFirst(index, n, slots.size(), 1) : moveToFirst(index, 0, n, 0);
    }
}
