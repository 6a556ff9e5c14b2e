// Stand-in for Minecraft 1.21.1: kinds of click on a menu slot (the ones the project sends).
package net.minecraft.world.inventory;

/**
 * Vanilla also has SWAP, CLONE, THROW, QUICK_CRAFT and PICKUP_ALL.
 */
public enum ClickType {
    /** Button 0: pick up / put down / swap the whole stack; button 1: half / one item. */
    PICKUP,
    /** Shift-click: move the stack to the other part of the menu. */
    QUICK_MOVE
}
