// Stand-in for Minecraft 1.21.1: the vanilla items the mod and the data name (ids from the data get plain items too).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = registerBlock(Blocks.AIR);
    public static final Item STONE = registerBlock(Blocks.STONE);
    /**
     * Cobblestone and every other block registered through registerItem in this class is a plain
     * Item with no block, unlike Minecraft, where each is a BlockItem that places its block.
     */
    public static final Item COBBLESTONE = registerItem("minecraft:cobblestone", new Item(new Item.Properties()));
    public static final Item DIRT = registerItem("minecraft:dirt", new Item(new Item.Properties()));
    public static final Item SAND = registerItem("minecraft:sand", new Item(new Item.Properties()));
    public static final Item GRAVEL = registerItem("minecraft:gravel", new Item(new Item.Properties()));
    public static final Item OAK_LOG = registerItem("minecraft:oak_log", new Item(new Item.Properties()));
    public static final Item SPRUCE_LOG = registerItem("minecraft:spruce_log", new Item(new Item.Properties()));
    public static final Item BIRCH_LOG = registerItem("minecraft:birch_log", new Item(new Item.Properties()));
    public static final Item JUNGLE_LOG = registerItem("minecraft:jungle_log", new Item(new Item.Properties()));
    public static final Item ACACIA_LOG = registerItem("minecraft:acacia_log", new Item(new Item.Properties()));
    public static final Item CHERRY_LOG = registerItem("minecraft:cherry_log", new Item(new Item.Properties()));
    public static final Item DARK_OAK_LOG = registerItem("minecraft:dark_oak_log", new Item(new Item.Properties()));
    public static final Item MANGROVE_LOG = registerItem("minecraft:mangrove_log", new Item(new Item.Properties()));
    public static final Item OAK_PLANKS = registerBlock(Blocks.OAK_PLANKS);
    public static final Item BIRCH_PLANKS = registerBlock(Blocks.BIRCH_PLANKS);
    public static final Item OAK_SLAB = registerBlock(Blocks.OAK_SLAB);
    public static final Item BIRCH_SLAB = registerItem("minecraft:birch_slab", new Item(new Item.Properties()));
    public static final Item STONE_BRICKS = registerBlock(Blocks.STONE_BRICKS);
    public static final Item WHITE_WOOL = registerItem("minecraft:white_wool", new Item(new Item.Properties()));
    public static final Item RED_WOOL = registerItem("minecraft:red_wool", new Item(new Item.Properties()));
    public static final Item IRON_BLOCK = registerItem("minecraft:iron_block", new Item(new Item.Properties()));
    public static final Item DIAMOND_BLOCK = registerItem("minecraft:diamond_block", new Item(new Item.Properties()));
    public static final Item BOOKSHELF = registerItem("minecraft:bookshelf", new Item(new Item.Properties()));
    public static final Item TORCH = registerItem("minecraft:torch", new Item(new Item.Properties()));
    public static final Item CHEST = registerBlock(Blocks.CHEST);
    public static final Item CRAFTING_TABLE = registerBlock(Blocks.CRAFTING_TABLE);
    public static final Item FURNACE = registerBlock(Blocks.FURNACE);
    public static final Item BARREL = registerBlock(Blocks.BARREL);
    public static final Item FLETCHING_TABLE = registerBlock(Blocks.FLETCHING_TABLE);
    public static final Item SMITHING_TABLE = registerBlock(Blocks.SMITHING_TABLE);
    public static final Item OAK_TRAPDOOR = registerItem("minecraft:oak_trapdoor", new Item(new Item.Properties()));
    public static final Item BIRCH_TRAPDOOR = registerItem("minecraft:birch_trapdoor", new Item(new Item.Properties()));
    public static final Item OAK_FENCE_GATE = registerItem("minecraft:oak_fence_gate", new Item(new Item.Properties()));
    public static final Item BIRCH_FENCE_GATE = registerItem("minecraft:birch_fence_gate", new Item(new Item.Properties()));
    public static final Item COAL = registerItem("minecraft:coal", new Item(new Item.Properties()));
    public static final Item DIAMOND = registerItem("minecraft:diamond", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = registerItem("minecraft:iron_ingot", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = registerItem("minecraft:copper_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = registerItem("minecraft:gold_ingot", new Item(new Item.Properties()));
    public static final Item IRON_NUGGET = registerItem("minecraft:iron_nugget", new Item(new Item.Properties()));
    public static final Item QUARTZ = registerItem("minecraft:quartz", new Item(new Item.Properties()));
    public static final Item REDSTONE = registerItem("minecraft:redstone", new Item(new Item.Properties()));
    public static final Item STICK = registerItem("minecraft:stick", new Item(new Item.Properties()));
    public static final Item STRING = registerItem("minecraft:string", new Item(new Item.Properties()));
    public static final Item WHEAT = registerItem("minecraft:wheat", new Item(new Item.Properties()));
    public static final Item BREAD = registerItem("minecraft:bread", new Item(new Item.Properties()));
    public static final Item PAPER = registerItem("minecraft:paper", new Item(new Item.Properties()));
    public static final Item SLIME_BALL = registerItem("minecraft:slime_ball", new Item(new Item.Properties()));
    /**
     * Every item here gets default properties, so a vanilla stack size such as the snowball's 16
     * comes only from overrideMaxStackSize.
     */
    public static final Item SNOWBALL = registerItem("minecraft:snowball", new Item(new Item.Properties()));

    private Items() {}

    /** Registers a BlockItem under the block's id. */
    public static Item registerBlock(Block block) {
        return registerItem(BuiltInRegistries.BLOCK.getKey(block).toString(), new BlockItem(block, new Item.Properties()));
    }

    public static <T extends Item> T registerItem(String id, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse(id), item);
    }

    /** Applies a max stack size from the game data (item_properties.json). */
    public static void overrideMaxStackSize(Item item, int size) {
        // Minecraft has no such method; there a stack size is set through the item's properties
        // and can be changed per stack by its max stack size component.
        item.maxStackSize = size;
    }
}
