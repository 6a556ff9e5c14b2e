/*
 * GameTests that check WorkbenchCompat.isWorkbench against the vanilla crafting table, a set of
 * look-alike and container blocks, null input, and the workbench block from the visualworkbench
 * mod. Each test is static and uses the empty template. Each test runs its assertions and then
 * calls helper.succeed, so the first failed assertTrue ends that test. Tests that depend on the
 * mod branch on vwPresent, so the same suite passes whether or not the mod is installed.
 */
package com.talvofen.createclipboardbox;

import com.talvofen.createclipboardbox.compat.WorkbenchCompat;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 工作台兼容层的 GameTest。
 *
 * <p>原版工作台（{@code minecraft:crafting_table}）之外，Visual Workbench 装载时会提供另一个工作台方块，
 * 它由原版合成台物品放置，但与原版工作台不是同一个方块实例。{@link WorkbenchCompat} 需要把两者都识别为工作台，
 * 同时不把其他方块误认成工作台。
 */
@GameTestHolder("createclipboardbox")
@PrefixGameTestTemplate(false)
public class WorkbenchCompatGameTest {

    /** 是否已装载 Visual Workbench（决定断言分支）。 */
    private static boolean vwPresent() {
        // The first ModList.get() result is only tested for null, so isLoaded is never called on a
        // null ModList.
        return ModList.get() != null && ModList.get().isLoaded("visualworkbench");
    }

    /** 原版工作台方块及其状态都应被 isWorkbench 识别。 */
    @GameTest(template = "empty")
    public static void vanillaCraftingTableIsRecognized(GameTestHelper helper) {
        // Both overloads are checked, the Block one and the BlockState one, because callers may
        // hold either.
        helper.assertTrue(WorkbenchCompat.isWorkbench(Blocks.CRAFTING_TABLE),
                "原版工作台方块应被识别为工作台");
        helper.assertTrue(WorkbenchCompat.isWorkbench(Blocks.CRAFTING_TABLE.defaultBlockState()),
                "原版工作台方块状态应被识别为工作台");
        helper.succeed();
    }

    /** 非工作台方块及其状态都应被 isWorkbench 拒绝，且传入 null 时安全返回 false。 */
    @GameTest(template = "empty")
    public static void nonWorkbenchBlocksAreRejected(GameTestHelper helper) {
        // Near-miss utility tables (fletching, smithing), ordinary containers and air, none of
        // which may pass as a workbench.
        Block[] notWorkbenches = {Blocks.STONE, Blocks.FURNACE, Blocks.CHEST, Blocks.BARREL,
                Blocks.AIR, Blocks.FLETCHING_TABLE, Blocks.SMITHING_TABLE};
        for (Block b : notWorkbenches) {
            // The registry key is used only to name the failing block in the message.
            helper.assertTrue(!WorkbenchCompat.isWorkbench(b),
                    "非工作台方块不应被识别为工作台：" + BuiltInRegistries.BLOCK.getKey(b));
            helper.assertTrue(!WorkbenchCompat.isWorkbench(b.defaultBlockState()),
                    "非工作台方块状态不应被识别为工作台：" + BuiltInRegistries.BLOCK.getKey(b));
        }
        // The casts pick the Block and BlockState overloads, since a bare null would match both.
        helper.assertTrue(!WorkbenchCompat.isWorkbench((Block) null), "null 方块应安全返回 false");
        helper.assertTrue(!WorkbenchCompat.isWorkbench((BlockState) null), "null 方块状态应安全返回 false");
        helper.succeed();
    }

    /**
     * Visual Workbench 的工作台方块。
     *
     * <p>未装 VW 时该 id 应解析为 air；已装 VW 时该方块应存在、与原版工作台不是同一实例、
     * 由原版合成台物品放置，并被 isWorkbench 识别。
     */
    @GameTest(template = "empty")
    public static void visualWorkbenchTableIsRecognized(GameTestHelper helper) {
        if (!vwPresent()) {
            // 未装 VW：注册表中没有该 id，应解析为默认值（air）。
            helper.assertTrue(!WorkbenchCompat.isVisualWorkbenchLoaded(),
                    "未装 VW 时 isVisualWorkbenchLoaded 应为 false");
            // The block registry resolves an unknown id to its default entry, air, so this
            // identity check holds when the mod is absent.
            helper.assertTrue(BuiltInRegistries.BLOCK.get(WorkbenchCompat.VISUAL_WORKBENCH_TABLE) == Blocks.AIR,
                    "未装 VW 时该 id 应解析为默认值（air）");
            helper.succeed();
            return;
        }
        // 已装 VW：推导出的 id 必须能在注册表中找到。
        // 若此处失败，说明 VW 改了方块命名，兼容层的注册名需要更新。
        helper.assertTrue(WorkbenchCompat.isVisualWorkbenchLoaded(),
                "已装 VW，但注册表中找不到推导出的 id " + WorkbenchCompat.VISUAL_WORKBENCH_TABLE
                        + " —— 说明 VW 的命名规则变了，兼容层的注册名需要更新");
        Block vwBlock = BuiltInRegistries.BLOCK.get(WorkbenchCompat.VISUAL_WORKBENCH_TABLE);
        helper.assertTrue(vwBlock != Blocks.AIR, "已装 VW 时应能取到 VW 工作台方块");
        // Identity comparison with Blocks.CRAFTING_TABLE cannot recognise this block, so
        // isWorkbench must match it some other way.
        helper.assertTrue(vwBlock != Blocks.CRAFTING_TABLE, "VW 工作台应是另一个方块实例（这正是旧判断失效的原因）");
        // defaultBlockState().getBlock() returns the same block, so a check based on a state's
        // block identity fails in the same way.
        helper.assertTrue(vwBlock.defaultBlockState().getBlock() != Blocks.CRAFTING_TABLE,
                "VW 工作台方块状态的身份比较同样应失败");
        // The block's item is the vanilla crafting table item, so the player places it with the
        // ordinary crafting table.
        helper.assertTrue(vwBlock.asItem() == Items.CRAFTING_TABLE,
                "VW 方块应被原版合成台物品所放置（asItem 指向 crafting_table）");
        helper.assertTrue(WorkbenchCompat.isWorkbench(vwBlock),
                "装 VW 后其工作台方块必须被识别为工作台");
        helper.assertTrue(WorkbenchCompat.isWorkbench(vwBlock.defaultBlockState()),
                "装 VW 后其工作台方块状态必须被识别为工作台");
        helper.succeed();
    }

    /**
     * 「合成台物品所放置的方块」集合。
     *
     * <p>原版工作台必在集合中；已装 VW 时集合至少含 2 个方块；集合中所有方块都应被 isWorkbench 识别，
     * 箭台与锻造台则不应被识别。
     */
    @GameTest(template = "empty")
    public static void craftingTableBackedBlocksMatchCompatVerdict(GameTestHelper helper) {
        // Scans every registered block and keeps those whose item is the crafting table item,
        // whichever mod registers them.
        List<Block> backed = BuiltInRegistries.BLOCK.stream()
                .filter(b -> b.asItem() == Items.CRAFTING_TABLE)
                .toList();

        boolean hasVanilla = backed.contains(Blocks.CRAFTING_TABLE);
        helper.assertTrue(hasVanilla, "原版工作台必然在「合成台物品所放置的方块」集合中");

        if (vwPresent()) {
            // The check is at least 2 rather than exactly 2 because other mods could also map
            // blocks to the crafting table item.
            helper.assertTrue(backed.size() >= 2,
                    "已装 VW 时该集合应至少含 2 个方块（原版 + VW），实际 " + backed.size() + "："
                            + backed.stream().map(b -> BuiltInRegistries.BLOCK.getKey(b)).toList());
        }
        // 集合中的每个方块都必须判为工作台。
        for (Block b : backed) {
            // Every block in the set must pass, so isWorkbench accepts at least every block that
            // the crafting table item places.
            helper.assertTrue(WorkbenchCompat.isWorkbench(b),
                    "被合成台物品放置的方块都应被识别为工作台：" + BuiltInRegistries.BLOCK.getKey(b));
        }
        // These two blocks stay outside the set, so they check that isWorkbench does not simply
        // accept every block whose name ends in table.
        helper.assertTrue(!WorkbenchCompat.isWorkbench(Blocks.FLETCHING_TABLE)
                        && !WorkbenchCompat.isWorkbench(Blocks.SMITHING_TABLE),
                "箭台/锻造台不得被认成工作台");
        helper.succeed();
    }

    /**
     * 绑定 INPUT/OUTPUT 时须排除工作台，因此工作台必须可被识别。
     *
     * <p>原版工作台应被 isWorkbench 识别；已装 VW 时 VW 工作台同样应被识别。
     */
    @GameTest(template = "empty")
    public static void workbenchIsIdentifiableForInputOutputExclusion(GameTestHelper helper) {
        // Runs without the mod as well, so the vanilla case is always covered.
        helper.assertTrue(WorkbenchCompat.isWorkbench(Blocks.CRAFTING_TABLE),
                "INPUT/OUTPUT 分支需要能识别出工作台以将其排除");
        if (vwPresent()) {
            Block vwBlock = BuiltInRegistries.BLOCK.get(WorkbenchCompat.VISUAL_WORKBENCH_TABLE);
            helper.assertTrue(WorkbenchCompat.isWorkbench(vwBlock),
                    "已装 VW 时其工作台也必须能被识别，否则会被误绑为容器");
            // VW 工作台带方块实体，不能只靠 hasBlockEntity 把它与容器区分开。
            helper.assertTrue(vwBlock.defaultBlockState().hasBlockEntity(),
                    "VW 工作台应带方块实体（格内物品持久化用），这正是必须显式排除的原因");
        }
        helper.succeed();
    }
}
