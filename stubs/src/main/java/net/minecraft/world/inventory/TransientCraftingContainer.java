// Stand-in for Minecraft 1.21.1: a menu's crafting grid; every change makes the menu recompute its result.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class TransientCraftingContainer extends SimpleContainer {
    private final AbstractContainerMenu menu;
    private final int width;
    private final int height;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        super(width * height);
        this.menu = menu;
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /**
     * Vanilla leaves setChanged empty and calls slotsChanged from setItem and removeItem instead.
     */
    @Override public void setChanged() {
        menu.slotsChanged(this);
    }
}
