// Stand-in for Minecraft 1.21.1: a player with inventory, open menu, reach and chat messages.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    /** {@code sharedInventory}: the inventory of the matching player on the other side, or null for a new one. */
    protected Player(Level level, UUID uuid, String name, Inventory sharedInventory) {
        super(level, uuid);
        this.name = name;
        this.inventory = sharedInventory != null ? sharedInventory : new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory, this);
        this.containerMenu = inventoryMenu;
    }

    public Inventory getInventory() { return inventory; }

    @Override public Component getName() { return Component.literal(name); }

    @Override public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    @Override protected double getEyeHeight() { return 1.62; }

    public abstract boolean isCreative();

    /** 4.5 blocks, plus 0.5 in creative mode. */
    public double blockInteractionRange() { return isCreative() ? 5.0 : 4.5; }

    public boolean canInteractWithBlock(BlockPos pos, double extraDistance) {
        double d = blockInteractionRange() + extraDistance;
        return new AABB(pos).distanceToSqr(getEyePosition()) < d * d;
    }

    /** Only a server player opens menus. */
    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    public void closeContainer() { containerMenu = inventoryMenu; }

    /** Chat (or action bar) line for this player; only the local and server players show it. */
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    /** The stack thrown from the player's eyes (the stand-in level keeps no entities). */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        return new ItemEntity(level, getX(), getEyeY() - 0.3, getZ(), stack);
    }
}
