// Stand-in for Minecraft 1.21.1: an item stack lying in the world (what a player drops).
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level, UUID.randomUUID());
        teleportTo(x, y, z);
        this.item = item;
    }

    @Override public Component getName() { return item.getHoverName(); }
}
