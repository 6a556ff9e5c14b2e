// Stand-in for Registrate: registry entry whose object has an item form (isIn tests a stack against it).
package com.tterrag.registrate.util.entry;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class ItemProviderEntry<R extends ItemLike, T extends R> extends RegistryEntry<R, T> {
    public ItemProviderEntry(T value) {
        super(value);
    }

    public Item asItem() {
        return get().asItem();
    }

    public boolean isIn(ItemStack stack) {
        return !stack.isEmpty() && stack.is(asItem());
    }
}
