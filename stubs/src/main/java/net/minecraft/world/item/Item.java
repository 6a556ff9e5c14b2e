// Stand-in for Minecraft 1.21.1: an item kind (compared by identity) with its max stack size and name key.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();
    /**
     * A plain field here, while Minecraft keeps this as a default item component.
     */
    int maxStackSize;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    /** The item that places this block, or AIR. */
    public static Item byBlock(Block block) {
        Item item = BY_BLOCK.get(block);
        return item == null ? Items.AIR : item;
    }

    @Override public Item asItem() { return this; }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    /** "item.namespace.path" ('/' in the path becomes '.'). */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) { return getDescription(); }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    /**
     * Holds only the stack size, while Minecraft's properties also set durability, rarity and
     * more.
     */
    public static class Properties {
        int maxStackSize = 64;

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }
    }
}
