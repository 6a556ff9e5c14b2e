package com.talvofen.createclipboardbox.compat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Visual Workbench 的工作台识别兼容。
 * <p>
 * 除原版 {@link Blocks#CRAFTING_TABLE} 外，也认 Visual Workbench 包装的工作台方块
 * {@code visualworkbench:minecraft/crafting_table}。
 * <p>
 * 识别只用注册名 / 物品，不依赖 Visual Workbench 的类。
 */
public final class WorkbenchCompat {

    /** Visual Workbench 包装原版工作台的方块注册名 */
    public static final ResourceLocation VISUAL_WORKBENCH_TABLE =
            ResourceLocation.fromNamespaceAndPath("visualworkbench", "minecraft/crafting_table");

    private WorkbenchCompat() {
    }

    /** 给定方块状态是否等效原版工作台（null 安全）。 */
    public static boolean isWorkbench(BlockState state) {
        // A null state counts as not a workbench.
        return state != null && isWorkbench(state.getBlock());
    }

    /**
     * 给定方块是否等效原版工作台。
     * 判定三级：原版工作台直认 → 注册名命中 Visual Workbench 的包装方块 → 方块对应的物品是工作台。
     */
    public static boolean isWorkbench(Block block) {
        // The vanilla table is matched before the null check, and a null or air block is rejected
        // next.
        if (block == Blocks.CRAFTING_TABLE) return true;
        if (block == null || block == Blocks.AIR) return false;
        // Matching by registry name means no Visual Workbench classes are needed at run time.
        if (VISUAL_WORKBENCH_TABLE.equals(BuiltInRegistries.BLOCK.getKey(block))) return true;
        // Last resort: any block whose item form is the crafting table counts.
        return block.asItem() == Items.CRAFTING_TABLE;
    }

    /** Visual Workbench 是否装载。 */
    public static boolean isVisualWorkbenchLoaded() {
        // Visual Workbench counts as loaded when its wrapped block name is registered.
        return BuiltInRegistries.BLOCK.containsKey(VISUAL_WORKBENCH_TABLE);
    }
}
