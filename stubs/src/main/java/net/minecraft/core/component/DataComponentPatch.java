// Stand-in for Minecraft 1.21.1: the components a stack sets on top of its item (saved as "components").
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Only set values are held in this stub; the game's patch can also mark a component as removed,
 * saved with a '!' before its id.
 */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    /** Map of component id to its saved value; unsaved components are left out. */
    public static final Codec<DataComponentPatch> CODEC = NbtOps.tagCodec(DataComponentPatch::toTag, DataComponentPatch::fromTag);

    private final Map<DataComponentType<?>, Object> values;

    private DataComponentPatch(Map<DataComponentType<?>, Object> values) {
        this.values = values;
    }

    public static DataComponentPatch of(Map<DataComponentType<?>, Object> values) {
        return values.isEmpty() ? EMPTY : new DataComponentPatch(Collections.unmodifiableMap(new LinkedHashMap<>(values)));
    }

    public Set<Map.Entry<DataComponentType<?>, Object>> entrySet() { return values.entrySet(); }

    private Tag toTag() {
        CompoundTag tag = new CompoundTag();
        values.forEach((type, value) -> {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            @SuppressWarnings("unchecked") Codec<Object> codec = (Codec<Object>) type.codec();
            if (id != null && codec != null) tag.put(id.toString(), codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow());
        });
        return tag;
    }

    private static DataComponentPatch fromTag(Tag tag) {
        Map<DataComponentType<?>, Object> read = new LinkedHashMap<>();
        CompoundTag c = tag instanceof CompoundTag t ? t : new CompoundTag();
        for (String key : c.getAllKeys()) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(key));
            if (type != null && type.codec() != null) {
                type.codec().decode(NbtOps.INSTANCE, c.get(key)).result().ifPresent(p -> read.put(type, p.getFirst()));
            }
        }
        return of(read);
    }

    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && p.values.equals(values); }

    @Override public int hashCode() { return values.hashCode(); }

    @Override public String toString() { return values.toString(); }
}
