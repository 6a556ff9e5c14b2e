// Stand-in for Minecraft 1.21.1: receiver of a menu's changes (the server sends them to the client).
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    void sendInitialData(AbstractContainerMenu container, NonNullList<ItemStack> items, ItemStack carried, int[] initialData);

    void sendSlotChange(AbstractContainerMenu container, int slot, ItemStack itemStack);

    void sendCarriedChange(AbstractContainerMenu containerMenu, ItemStack stack);

    void sendDataChange(AbstractContainerMenu container, int id, int value);
}
