// Stand-in for Minecraft 1.21.1: vanilla item tag keys named by the mod (contents come from data/*/tags/item).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> PLANKS = create("planks");
    public static final TagKey<Item> LOGS = create("logs");
    public static final TagKey<Item> WOOL = create("wool");
    public static final TagKey<Item> WOODEN_TRAPDOORS = create("wooden_trapdoors");
    public static final TagKey<Item> FENCE_GATES = create("fence_gates");

    private ItemTags() {}

    private static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name));
    }
}
