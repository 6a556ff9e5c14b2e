// Stand-in for Minecraft 1.21.1: a menu's slots, cursor stack, clicks, shift-moves and change sync.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Only PICKUP clicks (left or right button) and QUICK_MOVE clicks are handled, while the game's
 * menu also handles swap, clone, throw, drag and pick-all clicks; sync here always sends an empty
 * data-slot array and never sends data slot changes.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final NonNullList<ItemStack> remoteSlots = NonNullList.create();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;
    private boolean closed;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    /** The player's main inventory (9..35), then the hotbar (0..8). */
    protected void addPlayerSlots(Inventory inventory) {
        for (int i = 9; i < Inventory.INVENTORY_SIZE; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack; }

    public abstract boolean stillValid(Player player);

    /** Shift-click on the slot: moves its stack elsewhere; returns a copy of what was there, or EMPTY if nothing moved. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    public void slotsChanged(Container container) {
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        NonNullList<ItemStack> items = NonNullList.create();
        for (int i = 0; i < slots.size(); i++) {
            remoteSlots.set(i, slots.get(i).getItem().copy());
            items.add(remoteSlots.get(i).copy());
        }
        remoteCarried = carried.copy();
        if (synchronizer != null) synchronizer.sendInitialData(this, items, remoteCarried.copy(), new int[0]);
    }

    /** Sends every slot (and the cursor) that no longer matches what was last sent. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(remoteSlots.get(i), now)) {
                remoteSlots.set(i, now.copy());
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, now.copy());
            }
        }
        if (!ItemStack.matches(remoteCarried, carried)) {
            remoteCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy());
        }
    }

    /** Closing: the cursor stack goes back into the player's inventory; later clicks are ignored, as the server would. */
    public void removed(Player player) {
        // The cursor stack goes back to any player's inventory here, whereas the game does this
        // only on the server and drops the stack instead when the player is dead or disconnected.
        closed = true;
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (closed) return;
        if (type == ClickType.QUICK_MOVE) {
            if (slotId < 0 || slotId >= slots.size()) return;
            Slot slot = slots.get(slotId);
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && slot.getItem().getItem() == moved.getItem()) moved = quickMoveStack(player, slotId);
        } else if (type == ClickType.PICKUP && (button == 0 || button == 1)) {
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) player.drop(split(carried, button == 0 ? carried.getCount() : 1), true);
            } else if (slotId >= 0 && slotId < slots.size()) {
                pickup(slots.get(slotId), button, player);
            }
        }
    }

    private void pickup(Slot slot, int button, Player player) {
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                slot.set(split(carried, n));
            }
        } else if (!slot.mayPickup(player)) {
            return;
        } else if (carried.isEmpty()) {
            ItemStack taken = slot.remove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
            setCarried(taken);
            slot.onTake(player, taken);
        } else if (slot.mayPlace(carried)) {
            if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int room = slot.getMaxStackSize(carried) - inSlot.getCount();
                int n = Math.min(button == 0 ? carried.getCount() : 1, room);
                if (n > 0) {
                    inSlot.setCount(inSlot.getCount() + split(carried, n).getCount());
                    slot.setChanged();
                }
            } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack old = carried;
                setCarried(inSlot);
                slot.set(old);
            }
        } else if (ItemStack.isSameItemSameComponents(inSlot, carried)
                && inSlot.getCount() + carried.getCount() <= carried.getMaxStackSize()) {
            // The slot's stack is taken only when all of it fits on the cursor, whereas the game
            // takes as many items as the cursor stack still has room for.
            ItemStack taken = slot.remove(inSlot.getCount());
            carried.setCount(carried.getCount() + taken.getCount());
            slot.onTake(player, taken);
        }
    }

    /** Takes n items off the cursor stack (clearing the cursor when it runs out). */
    private ItemStack split(ItemStack from, int n) {
        ItemStack part = from.copyWithCount(n);
        from.setCount(from.getCount() - n);
        if (from == carried && from.getCount() <= 0) carried = ItemStack.EMPTY;
        return part;
    }

    /** Shift-click body: tries each {start, end, reverse(0/1)} slot range in turn until one takes items. */
    protected ItemStack moveToFirst(int index, int... ranges) {
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = stack.copy();
        boolean moved = false;
        for (int r = 0; r + 2 < ranges.length && !moved; r += 3)
            moved = moveItemStackTo(stack, ranges[r], ranges[r + 1], ranges[r + 2] != 0);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }

    /** Merges the stack into matching slots of [start, end), then into one empty slot; true if anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            ItemStack s = slot.getItem();
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, stack)) continue;
            int n = Math.min(stack.getCount(), slot.getMaxStackSize(s) - s.getCount());
            if (n <= 0) continue;
            s.setCount(s.getCount() + n);
            stack.setCount(stack.getCount() - n);
            slot.setChanged();
            moved = true;
        }
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (slot.hasItem() || !slot.mayPlace(stack)) continue;
            int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
            slot.set(stack.copyWithCount(n));
            stack.setCount(stack.getCount() - n);
            moved = true;
            break;
        }
        return moved;
    }
}
