// Stand-in for Minecraft 1.21.1: a typed key of an item's data component, optionally saved with a codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;

public interface DataComponentType<T> {
    /** The save codec, or null for a component that is not saved. */
    Codec<T> codec();

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    final class Builder<T> {
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public DataComponentType<T> build() {
            Codec<T> c = codec;
            return new DataComponentType<>() {
                @Override public Codec<T> codec() { return c; }

                @Override public String toString() {
                    Object id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
                    return id != null ? id.toString() : "unregistered_component";
                }
            };
        }
    }
}
