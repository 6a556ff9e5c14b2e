// Stand-in for JEI: recipe-transfer packet; the server moves the listed items into the open crafting grid.
package mezz.jei.common.network.packets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.common.transfer.TransferOperation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class PacketRecipeTransfer extends PlayToServerPacket<PacketRecipeTransfer> {
    public static final Type<PacketRecipeTransfer> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("jei", "recipe_transfer"));

    private enum SetResult { FULL, MISSING_ITEMS, NO_ROOM }

    public final List<TransferOperation> transferOperations;
    public final List<Integer> craftingSlots;
    public final List<Integer> inventorySlots;
    public final boolean maxTransfer;
    public final boolean requireCompleteSets;

    public PacketRecipeTransfer(List<TransferOperation> transferOperations, List<Integer> craftingSlots,
            List<Integer> inventorySlots, boolean maxTransfer, boolean requireCompleteSets) {
        this.transferOperations = List.copyOf(transferOperations);
        this.craftingSlots = List.copyOf(craftingSlots);
        this.inventorySlots = List.copyOf(inventorySlots);
        this.maxTransfer = maxTransfer;
        this.requireCompleteSets = requireCompleteSets;
    }

    @Override
    public Type<PacketRecipeTransfer> type() {
        return TYPE;
    }

    /**
     * Works on copies of the grid and inventory slots: first the grid is emptied into the inventory, then sets
     * are taken from the inventory (the operation's slot first, then any slot with the same item) into the grid.
     * The menu is changed only if everything fits and, with requireCompleteSets, at least one whole set exists.
     */
    @Override
    public void process(ServerPlayer player) {
        AbstractContainerMenu menu = player.containerMenu;
        // Only a CraftingMenu is handled and any other open menu is ignored; JEI's server handler
        // works on whatever menu is open, as its transfer handlers also cover other menus such as
        // furnaces.
        if (!(menu instanceof CraftingMenu) || !isValid(menu, player))
            return;
        Map<Integer, ItemStack> inv = snapshot(menu, inventorySlots);
        Map<Integer, ItemStack> grid = snapshot(menu, craftingSlots);
        List<ItemStack> templates = new ArrayList<>();
        for (TransferOperation op : transferOperations) {
            ItemStack source = inv.get(op.inventorySlotId());
            templates.add(source.isEmpty() ? ItemStack.EMPTY : source.copyWithCount(1));
        }

        for (Map.Entry<Integer, ItemStack> e : grid.entrySet()) {
            if (e.getValue().isEmpty())
                continue;
            if (!stow(inv, e.getValue()).isEmpty())
                return;
            e.setValue(ItemStack.EMPTY);
        }

        int sets = 0;
        while (true) {
            Map<Integer, ItemStack> nextInv = copy(inv);
            Map<Integer, ItemStack> nextGrid = copy(grid);
            SetResult result = placeSet(nextInv, nextGrid, templates);
            if (result == SetResult.NO_ROOM || (result == SetResult.MISSING_ITEMS && requireCompleteSets))
                break;
            inv = nextInv;
            grid = nextGrid;
            sets++;
            if (result != SetResult.FULL || !maxTransfer)
                break;
        }
        if (sets == 0)
            return;
        write(menu, inv);
        write(menu, grid);
        menu.broadcastChanges();
    }

    private boolean isValid(AbstractContainerMenu menu, ServerPlayer player) {
        int size = menu.slots.size();
        for (int id : craftingSlots)
            if (id < 0 || id >= size || inventorySlots.contains(id)
                    || menu.getSlot(id).container == player.getInventory())
                return false;
        for (int id : inventorySlots)
            if (id < 0 || id >= size || menu.getSlot(id).container != player.getInventory())
                return false;
        for (TransferOperation op : transferOperations)
            if (op.count() <= 0 || !craftingSlots.contains(op.craftingSlotId())
                    || !inventorySlots.contains(op.inventorySlotId()))
                return false;
        return true;
    }

    private SetResult placeSet(Map<Integer, ItemStack> inv, Map<Integer, ItemStack> grid, List<ItemStack> templates) {
        SetResult result = SetResult.FULL;
        for (int i = 0; i < transferOperations.size(); i++) {
            TransferOperation op = transferOperations.get(i);
            ItemStack template = templates.get(i);
            if (template.isEmpty()) {
                result = SetResult.MISSING_ITEMS;
                continue;
            }
            ItemStack target = grid.get(op.craftingSlotId());
            if (!target.isEmpty() && !ItemStack.isSameItemSameComponents(target, template))
                return SetResult.NO_ROOM;
            if (target.getCount() + op.count() > template.getMaxStackSize())
                return SetResult.NO_ROOM;
            int got = take(inv, template, op.count(), op.inventorySlotId());
            if (got > 0)
                grid.put(op.craftingSlotId(), template.copyWithCount(target.getCount() + got));
            if (got < op.count())
                result = SetResult.MISSING_ITEMS;
        }
        return result;
    }

    private static int take(Map<Integer, ItemStack> inv, ItemStack template, int wanted, int preferredSlot) {
        List<Integer> order = new ArrayList<>();
        order.add(preferredSlot);
        for (int id : inv.keySet())
            if (id != preferredSlot)
                order.add(id);
        int taken = 0;
        for (int id : order) {
            ItemStack stack = inv.get(id);
            if (taken >= wanted)
                break;
            if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, template))
                continue;
            int n = Math.min(wanted - taken, stack.getCount());
            taken += n;
            inv.put(id, n == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - n));
        }
        return taken;
    }

    /** Merges into matching stacks, then empty slots; returns what did not fit. */
    private static ItemStack stow(Map<Integer, ItemStack> inv, ItemStack stack) {
        int left = stack.getCount();
        int max = stack.getMaxStackSize();
        for (Map.Entry<Integer, ItemStack> e : inv.entrySet()) {
            ItemStack s = e.getValue();
            if (left > 0 && !s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < max) {
                int n = Math.min(left, max - s.getCount());
                e.setValue(s.copyWithCount(s.getCount() + n));
                left -= n;
            }
        }
        for (Map.Entry<Integer, ItemStack> e : inv.entrySet()) {
            if (left > 0 && e.getValue().isEmpty()) {
                int n = Math.min(left, max);
                e.setValue(stack.copyWithCount(n));
                left -= n;
            }
        }
        return left > 0 ? stack.copyWithCount(left) : ItemStack.EMPTY;
    }

    private static Map<Integer, ItemStack> snapshot(AbstractContainerMenu menu, List<Integer> ids) {
        Map<Integer, ItemStack> map = new LinkedHashMap<>();
        for (int id : ids)
            map.put(id, menu.getSlot(id).getItem().copy());
        return map;
    }

    private static Map<Integer, ItemStack> copy(Map<Integer, ItemStack> map) {
        Map<Integer, ItemStack> out = new LinkedHashMap<>();
        map.forEach((id, stack) -> out.put(id, stack.copy()));
        return out;
    }

    private static void write(AbstractContainerMenu menu, Map<Integer, ItemStack> stacks) {
        stacks.forEach((id, stack) -> {
            Slot slot = menu.getSlot(id);
            if (!ItemStack.matches(slot.getItem(), stack))
                slot.container.setItem(slot.getContainerSlot(), stack);
        });
    }
}
