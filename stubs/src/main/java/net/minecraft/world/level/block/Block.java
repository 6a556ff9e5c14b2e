// Stand-in for Minecraft 1.21.1: a block type with its default state, name and item form.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour implements ItemLike {
    private final BlockState defaultState = new BlockState(this);

    public Block() {
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    @Override public Item asItem() {
        return Item.byBlock(this);
    }

    /** "block.namespace.path" from the registry id. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    /**
     * Gives the bare registry id ("null" when unregistered), unlike vanilla, which wraps it as
     * Block{id}.
     */
    @Override public String toString() {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(this));
    }
}
