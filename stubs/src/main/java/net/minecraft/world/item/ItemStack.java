// Stand-in for Minecraft 1.21.1: item + count + data components; identity object, value comparisons via static helpers.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;
import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public final class ItemStack implements DataComponentHolder {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, new LinkedHashMap<>());
    /** Item reference as its id string; air is refused. */
    public static final Codec<Holder<Item>> ITEM_NON_AIR_CODEC = Codec.of(new Encoder<>() {
        @Override public <T> DataResult<T> encode(Holder<Item> input, DynamicOps<T> ops, T prefix) {
            return input.value() == Items.AIR ? DataResult.error(() -> "Item must not be minecraft:air")
                    : DataResult.success(ops.createString(BuiltInRegistries.ITEM.getKey(input.value()).toString()));
        }
    }, new Decoder<>() {
        @Override public <T> DataResult<Pair<Holder<Item>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(s -> {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(s));
                return item == Items.AIR ? DataResult.error(() -> "Unknown item " + s)
                        : DataResult.success(Pair.of(Holder.direct(item), input));
            });
        }
    });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, new LinkedHashMap<>());
    }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch patch) {
        this(item.value(), count, new LinkedHashMap<>());
        for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) components.put(e.getKey(), e.getValue());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public Holder<Item> getItemHolder() { return Holder.direct(getItem()); }

    public boolean is(Item other) { return getItem() == other; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    /**
     * Reads the item's default only, so a max stack size component set on this stack has no effect
     * here, unlike Minecraft, where the component decides.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    /** Independent stack; component values are shared (they are treated as immutable). */
    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(components));
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    public String getDescriptionId() { return getItem().getDescriptionId(); }

    public Component getHoverName() { return getItem().getName(this); }

    /**
     * Holds only the components set on this stack, unlike Minecraft, where the map also includes
     * the item's default components.
     */
    @Override public DataComponentMap getComponents() { return DataComponentMap.of(components); }

    public DataComponentPatch getComponentsPatch() { return DataComponentPatch.of(components); }

    @SuppressWarnings("unchecked")
    @Override public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    /** Sets a component value (null removes it) and returns the old value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    /** Same item and equal components; counts ignored; two empty stacks are the same. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    /** Same item, count and components. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** {id, count, components?}; components without a codec or registry id are not saved. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag saved = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            @SuppressWarnings("unchecked") Codec<Object> codec = (Codec<Object>) e.getKey().codec();
            if (id != null && codec != null) saved.put(id.toString(), codec.encodeStart(NbtOps.INSTANCE, e.getValue()).getOrThrow());
        }
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    /** Reads what {@link #save} wrote; EMPTY for an unknown item or no id. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("id").isEmpty() ? "air" : tag.getString("id")));
        if (item == Items.AIR) return EMPTY;
        // The count is taken as written, with no check against Minecraft's range of 1 to 99, which
        // makes an out-of-range count fail there.
        ItemStack stack = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag saved = tag.getCompound("components");
        for (String key : saved.getAllKeys()) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(key));
            if (type != null && type.codec() != null) {
                // A component that fails to decode is skipped and the rest of the stack is kept,
                // whereas Minecraft's codec fails the whole stack and gives EMPTY.
                type.codec().decode(NbtOps.INSTANCE, saved.get(key)).result()
                        .ifPresent(p -> stack.components.put(type, p.getFirst()));
            }
        }
        return stack;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
