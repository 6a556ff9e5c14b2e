// Stand-in for Minecraft 1.21.1: a compound tag kept as a component value (e.g. block-entity data on an item).
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

public final class CustomData {
    /**
     * A non-compound tag decodes to empty data here; vanilla's codec fails on it.
     */
    public static final Codec<CustomData> CODEC = NbtOps.tagCodec(d -> d.tag.copy(),
            t -> of(t instanceof CompoundTag c ? c : new CompoundTag()));

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public CompoundTag copyTag() { return tag.copy(); }

    @Override public boolean equals(Object o) { return o instanceof CustomData d && d.tag.equals(tag); }

    @Override public int hashCode() { return tag.hashCode(); }

    @Override public String toString() { return tag.toString(); }
}
