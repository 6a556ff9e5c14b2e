// Stand-in for Minecraft 1.21.1: the game's static registries (filled by Blocks, Items, Create's stand-in and Bootstrap).
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Only five game registries exist in this stub; Minecraft's class holds many more, such as entity
 * types.
 */
public final class BuiltInRegistries {
    /** Registry of registries, so RegistryAccess can look one up by key. */
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedMappedRegistry<>("minecraft:air", Registries.ITEM));
    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedMappedRegistry<>("minecraft:air", Registries.BLOCK));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new MappedRegistry<>(Registries.CREATIVE_MODE_TAB));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE));

    private BuiltInRegistries() {}

    private static <T extends Registry<?>> T add(T registry) {
        REGISTRY.register(registry.key().location(), registry);
        return registry;
    }
}
