// Stand-in for Minecraft 1.21.1: vanilla data components used here (container contents, block-entity data).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;

public final class DataComponents {
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", ItemContainerContents.CODEC);
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data", CustomData.CODEC);

    private DataComponents() {}

    /**
     * Only a save codec is set; Minecraft's components also get a network codec.
     */
    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, "minecraft:" + name,
                DataComponentType.<T>builder().persistent(codec).build());
    }
}
