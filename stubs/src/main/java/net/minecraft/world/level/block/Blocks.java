// Stand-in for Minecraft 1.21.1: the vanilla blocks the project names, registered under minecraft ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Each entry is a plain Block with no behaviour, unlike Minecraft, where the slab, furnace,
 * fletching table and smithing table are their own block classes.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block());
    public static final Block STONE = register("stone", new Block());
    public static final Block STONE_BRICKS = register("stone_bricks", new Block());
    public static final Block OAK_PLANKS = register("oak_planks", new Block());
    public static final Block BIRCH_PLANKS = register("birch_planks", new Block());
    public static final Block OAK_SLAB = register("oak_slab", new Block());
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block BARREL = register("barrel", new BarrelBlock());
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock());
    public static final Block FURNACE = register("furnace", new Block());
    public static final Block FLETCHING_TABLE = register("fletching_table", new Block());
    public static final Block SMITHING_TABLE = register("smithing_table", new Block());

    private Blocks() {
    }

    /** Registers into BuiltInRegistries.BLOCK; a bare id gets the minecraft namespace. */
    public static <T extends Block> T register(String id, T block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.parse(id), block);
    }
}
