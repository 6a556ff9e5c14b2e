// Stand-in for Minecraft 1.21.1 (+NeoForge hasNoItems): a recipe slot matching listed items and/or item tags, in order.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    /** Each value is an Item or a TagKey<Item>. */
    private final List<Object> values;
    private ItemStack[] items;

    Ingredient(List<Object> values) {
        this.values = values;
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(tag));
    }

    /** Candidate stacks (count 1): listed items, tag members in tag order. */
    @SuppressWarnings("unchecked")
    public ItemStack[] getItems() {
        if (items == null) {
            List<ItemStack> out = new ArrayList<>();
            for (Object v : values) {
                if (v instanceof Item item) {
                    out.add(new ItemStack(item));
                } else {
                    for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty((TagKey<Item>) v)) out.add(new ItemStack(h.value()));
                }
            }
            items = out.toArray(new ItemStack[0]);
        }
        return items;
    }

    /** A blank cell (no values at all). */
    public boolean isEmpty() { return values.isEmpty(); }

    /** True when nothing can match, e.g. an empty tag. */
    public boolean hasNoItems() { return getItems().length == 0; }

    @Override public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        for (ItemStack s : getItems()) {
            if (stack.is(s.getItem())) return true;
        }
        return false;
    }

    @Override public String toString() { return "Ingredient" + values + Arrays.toString(getItems()); }
}
