// Stand-in for Minecraft 1.21.1: the slots stored on a container item (e.g. a filled barrel).
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    /** List of {slot, item} for the non-empty slots. */
    public static final Codec<ItemContainerContents> CODEC = NbtOps.tagCodec(ItemContainerContents::toTag, ItemContainerContents::fromTag);

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /** Copies the stacks; trailing empty slots are not kept. */
    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = stacks.size() - 1;
        while (last >= 0 && stacks.get(last).isEmpty()) last--;
        List<ItemStack> copy = new ArrayList<>();
        for (int i = 0; i <= last; i++) copy.add(stacks.get(i).copy());
        return copy.isEmpty() ? EMPTY : new ItemContainerContents(copy);
    }

    /** Copies of every stored slot, empties included. */
    public Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }

    private Tag toTag() {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            CompoundTag e = new CompoundTag();
            e.putInt("slot", i);
            e.put("item", items.get(i).save(RegistryAccess.builtin()));
            list.add(e);
        }
        return list;
    }

    private static ItemContainerContents fromTag(Tag tag) {
        List<ItemStack> stacks = new ArrayList<>();
        if (tag instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.getCompound(i);
                // Slot numbers are used as written, without Minecraft's check that each lies from
                // 0 to 255.
                int slot = e.getInt("slot");
                while (stacks.size() <= slot) stacks.add(ItemStack.EMPTY);
                stacks.set(slot, ItemStack.parseOptional(RegistryAccess.builtin(), e.getCompound("item")));
            }
        }
        return fromItems(stacks);
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        }
        return true;
    }

    @Override public int hashCode() {
        int h = 1;
        for (ItemStack s : items) h = 31 * h + Objects.hash(s.getItem(), s.getCount(), s.getComponents());
        return h;
    }

    @Override public String toString() { return "ItemContainerContents" + items; }
}
