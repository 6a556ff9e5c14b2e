// Stand-in for Minecraft 1.21.1: block entity holding item slots that opens a chest-style menu.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    private final String titleKey;
    /**
     * Every subclass gets 27 slots here, whereas Minecraft's base class holds no items and each
     * subclass keeps its own.
     */
    private final SimpleContainer items = new SimpleContainer(27) {
        @Override public void setChanged() {
            BaseContainerBlockEntity.this.setChanged();
        }
    };

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, String titleKey) {
        super(type, pos, state);
        this.titleKey = titleKey;
    }

    @Override public int getContainerSize() { return items.getContainerSize(); }

    @Override public ItemStack getItem(int slot) { return items.getItem(slot); }

    @Override public ItemStack removeItem(int slot, int amount) { return items.removeItem(slot, amount); }

    @Override public void setItem(int slot, ItemStack stack) { items.setItem(slot, stack); }

    /** Usable while this block entity is still in place and the player is within reach + 4 blocks. */
    @Override public boolean stillValid(Player player) {
        return level != null && level.getBlockEntity(worldPosition) == this
                && player.canInteractWithBlock(worldPosition, 4.0);
    }

    /**
     * This is always the translated title key, whereas Minecraft shows a custom name when one is
     * set.
     */
    @Override public Component getDisplayName() {
        return Component.translatable(titleKey);
    }

    /**
     * Minecraft first checks the lock (canOpen) and lets each subclass build its own menu; here
     * there is no lock check and always a three-row chest menu.
     */
    @Override public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return ChestMenu.threeRows(containerId, playerInventory, this);
    }
}
