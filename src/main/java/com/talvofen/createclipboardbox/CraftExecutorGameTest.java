/*
 * Exercises CraftExecutor's planning, crafting, depositing, overflow splitting and clipboard copy
 * and write-back as NeoForge GameTests against the recipes and registries loaded in the test
 * level. Most crafting tests follow one path: fill ItemStackHandler inputs, take totals with
 * scanInputs, ask maxObtainable how many of a target those totals allow, then call craftProduct,
 * which pulls from the handlers into a pool map and records shortfalls in a missing map.
 * Assertions then compare the pool, the missing map and what is left in the handlers. Tests that
 * need Create items pass without checking anything when the registry lookup comes back null or
 * empty. One test installs a candidate-reorder hook through a static setter and clears it in a
 * finally block.
 */
package com.talvofen.createclipboardbox;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.talvofen.createclipboardbox.autocraft.ClipboardIO;
import com.talvofen.createclipboardbox.autocraft.CraftExecutor;
import com.talvofen.createclipboardbox.autocraft.RecipeUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * CraftExecutor 的 GameTest。
 * 用原版 crafting（oak_log→planks）验证核心算法；create item_vault / stock_link 为
 * 递归与共享中间品 case，需要 create 配方。
 *
 * 看门狗：类加载时调用 GameTestWatchdog.arm()。
 */
@GameTestHolder("createclipboardbox") @PrefixGameTestTemplate(false)
public class CraftExecutorGameTest {
    static { GameTestWatchdog.arm(); }

    private static List<CraftingRecipe> recipes(GameTestHelper h) {
        // Reads the crafting recipes from the test level's recipe manager on every call, so each
        // test sees the datapacks currently loaded.
        return RecipeUtils.getCraftingRecipes(h.getLevel().getRecipeManager());
    }

    /** 按 RecipeUtils.key 在 pool 中取数，没有则为 0。 */
    private static int poolCount(Map<RecipeUtils.StackKey, Integer> pool, ItemStack item) {
        // The lookup only matches if RecipeUtils.key builds the same key as the code that filled
        // the pool. An absent key counts as 0 rather than null.
        return pool.getOrDefault(RecipeUtils.key(item), 0);
    }

    /** 统计 handler 中"同种物品（含 component）"总数。 */
    private static int handlerCount(IItemHandler h, ItemStack item) {
        int n = 0;
        // The probe stack's own count is ignored. For example, slots holding 3 logs and 1 log
        // against a 1-log probe add up to 4, and empty slots never match a non-empty probe.
        for (int s = 0; s < h.getSlots(); s++) {
            if (ItemStack.isSameItemSameComponents(h.getStackInSlot(s), item)) n += h.getStackInSlot(s).getCount();
        }
        return n;
    }

    // 1 原木 = 4 木板
    @GameTest(template = "empty")
    public static void planksFromLogs(GameTestHelper helper) {
        // Has eight slots but fills only slot 0, so the count checks also cover the case where the
        // other slots are empty.
        ItemStackHandler input = new ItemStackHandler(8);
        input.setStackInSlot(0, new ItemStack(Items.OAK_LOG, 4));
        List<IItemHandler> inputs = List.of(input);
        RegistryAccess regs = helper.getLevel().registryAccess();
        List<CraftingRecipe> recipes = recipes(helper);
        // The totals are a snapshot. maxObtainable receives only this map and never the handlers,
        // so planning cannot drain them.
        var inputTotal = CraftExecutor.scanInputs(inputs);

        // 4 logs at 4 planks per craft gives 16. The fresh set and the 0 start each call without
        // state left over from earlier calls.
        int max = CraftExecutor.maxObtainable(new ItemStack(Items.OAK_PLANKS), inputTotal, new HashSet<>(), 0, recipes, regs);
        helper.assertTrue(max == 16, "maxObtainable(planks) 应 16，实际 " + max);

        Map<RecipeUtils.StackKey, Integer> pool = new HashMap<>();
        Map<RecipeUtils.StackKey, Integer> missing = new HashMap<>();
        // Asking for 8 planks takes two crafts of 4, using 2 of the 4 logs. That is why the pool
        // must hold exactly 8 and 2 logs must remain.
        int produced = CraftExecutor.craftProduct(new ItemStack(Items.OAK_PLANKS), 8, inputs, pool, missing, new ArrayList<>(), 0, recipes, regs);
        helper.assertTrue(produced == 8, "produced 木板应 8，实际 " + produced);
        helper.assertTrue(poolCount(pool, new ItemStack(Items.OAK_PLANKS)) == 8, "outputPool 木板应 8，实际 " + poolCount(pool, new ItemStack(Items.OAK_PLANKS)));
        helper.assertTrue(handlerCount(input, new ItemStack(Items.OAK_LOG)) == 2, "input 原木应剩 2，实际 " + handlerCount(input, new ItemStack(Items.OAK_LOG)));
        helper.assertTrue(missing.isEmpty(), "不应缺料，实际 " + missing);
        helper.succeed();
    }

    // 多层递归: vault 由 iron_sheet + barrel 合成
    @GameTest(template = "empty")
    public static void itemVaultFromParts(GameTestHelper helper) {
        RegistryAccess regs = helper.getLevel().registryAccess();
        // Looks items up by id so the test can skip when Create content is absent, succeeding
        // instead of failing.
        ItemStack vault = regs.registryOrThrow(Registries.ITEM).get(ResourceLocation.parse("create:item_vault")) == null
                ? ItemStack.EMPTY : new ItemStack(regs.registryOrThrow(Registries.ITEM).get(ResourceLocation.parse("create:item_vault")));
        ItemStack sheet = regs.registryOrThrow(Registries.ITEM).get(ResourceLocation.parse("create:iron_sheet")) == null
                ? ItemStack.EMPTY : new ItemStack(regs.registryOrThrow(Registries.ITEM).get(ResourceLocation.parse("create:iron_sheet")));
        if (vault.isEmpty() || sheet.isEmpty()) {
            CreateClipboardBox.LOGGER.warn("[CV] create items missing, skip");
            helper.succeed(); return;
        }
        ItemStackHandler input = new ItemStackHandler(8);
        // The count is set after insertion through the stack returned by getStackInSlot, which
        // relies on ItemStackHandler handing back its stored instance. The input is 2 sheets plus
        // 1 barrel.
        input.setStackInSlot(0, sheet.copy()); input.getStackInSlot(0).setCount(2);
        input.setStackInSlot(1, new ItemStack(Items.BARREL));
        List<IItemHandler> inputs = List.of(input);
        List<CraftingRecipe> recipes = recipes(helper);
        var inputTotal = CraftExecutor.scanInputs(inputs);

        int max = CraftExecutor.maxObtainable(vault, inputTotal, new HashSet<>(), 0, recipes, regs);
        // Only a lower bound is asserted, because the exact yield depends on Create's recipe data.
        helper.assertTrue(max >= 1, "maxObtainable(vault) 应 >=1，实际 " + max);
        Map<RecipeUtils.StackKey, Integer> pool = new HashMap<>();
        Map<RecipeUtils.StackKey, Integer> missing = new HashMap<>();
        int produced = CraftExecutor.craftProduct(vault, 1, inputs, pool, missing, new ArrayList<>(), 0, recipes, regs);
        helper.assertTrue(produced >= 1, "produced vault 应 >=1，实际 " + produced);
        helper.assertTrue(poolCount(pool, vault) >= 1, "outputPool vault 应 >=1");
        // One vault must use up both sheets and the single barrel. Any leftover means the
        // recursion took the wrong branch or double-counted.
        helper.assertTrue(handlerCount(input, sheet) == 0, "input 铁片应耗尽");
        helper.assertTrue(handlerCount(input, new ItemStack(Items.BARREL)) == 0, "input 桶应耗尽");
        helper.assertTrue(missing.isEmpty(), "不应缺料，实际 " + missing);
        helper.succeed();
    }

    // 缺料: 只有 1 原木 -> maxObtainable < 需求
    @GameTest(template = "empty")
    public static void insufficientLogs(GameTestHelper helper) {
        ItemStackHandler input = new ItemStackHandler(8);
        // A single log caps planks at 4, below the 8 requested elsewhere. Only maxObtainable is
        // checked here, not craftProduct.
        input.setStackInSlot(0, new ItemStack(Items.OAK_LOG, 1));
        List<IItemHandler> inputs = List.of(input);
        RegistryAccess regs = helper.getLevel().registryAccess();
        var inputTotal = CraftExecutor.scanInputs(inputs);
        int max = CraftExecutor.maxObtainable(new ItemStack(Items.OAK_PLANKS), inputTotal, new HashSet<>(), 0, recipes(helper), regs);
        helper.assertTrue(max == 4, "maxObtainable(planks) 应 4，实际 " + max);
        helper.succeed();
    }

    // 满额停在产物区
    @GameTest(template = "empty")
    public static void depositToOutput(GameTestHelper helper) {
        ItemStackHandler output = new ItemStackHandler(8);
        ItemStack planks = new ItemStack(Items.OAK_PLANKS);
        Map<RecipeUtils.StackKey, Integer> pool = new HashMap<>();
        pool.put(RecipeUtils.key(planks), 8);
        Map<RecipeUtils.StackKey, Integer> overflow = new HashMap<>();
        // deposit returns how many items it placed. Anything that does not fit goes into the
        // overflow map instead of the outputs.
        int deposited = CraftExecutor.deposit(pool, List.of(output), overflow);
        helper.assertTrue(deposited == 8, "应放入 8，实际 " + deposited);
        helper.assertTrue(handlerCount(output, planks) == 8, "output 应有 8 木板");
        helper.assertTrue(overflow.isEmpty(), "不应溢出");
        helper.succeed();
    }

    // 放不下的部分记入 overflow
    @GameTest(template = "empty")
    public static void depositOverflow(GameTestHelper helper) {
        // A one-slot handler takes a single stack of 64 planks, so 200 − 64 = 136 must land in
        // overflow under the same key.
        ItemStackHandler output = new ItemStackHandler(1);
        ItemStack planks = new ItemStack(Items.OAK_PLANKS);
        Map<RecipeUtils.StackKey, Integer> pool = new HashMap<>();
        pool.put(RecipeUtils.key(planks), 200);
        Map<RecipeUtils.StackKey, Integer> overflow = new HashMap<>();
        int deposited = CraftExecutor.deposit(pool, List.of(output), overflow);
        helper.assertTrue(deposited == 64, "应放入 64，实际 " + deposited);
        helper.assertTrue(overflow.getOrDefault(RecipeUtils.key(planks), 0) == 136,
                "应溢出 136，实际 " + overflow.getOrDefault(RecipeUtils.key(planks), 0));
        helper.succeed();
    }

    // 共享中间品: ticker 队列与"独立" link 必须独立消耗，玩家应能独立合成 link。
    @GameTest(template = "empty")
    public static void sharedIntermediateIndependentConsumption(GameTestHelper helper) {
        RegistryAccess regs = helper.getLevel().registryAccess();
        ItemStack ticker = itemOrEmpty(regs, "create:stock_ticker");
        ItemStack link = itemOrEmpty(regs, "create:stock_link");
        // Skips silently, without the warning the other Create-dependent tests log.
        if (ticker.isEmpty() || link.isEmpty()) { helper.succeed(); return; }

        ItemStackHandler input = new ItemStackHandler(16);
        // tiled_glass goes in as a single item. Later slots use the setCount-after-insert pattern,
        // because itemOrEmpty returns a count-1 stack.
        input.setStackInSlot(0, itemOrEmpty(regs, "create:tiled_glass").copy());
        input.setStackInSlot(1, new ItemStack(Items.COPPER_INGOT, 6));
        input.setStackInSlot(2, itemOrEmpty(regs, "create:copper_sheet")); input.getStackInSlot(2).setCount(6);
        input.setStackInSlot(3, new ItemStack(Items.REDSTONE, 2));
        input.setStackInSlot(4, itemOrEmpty(regs, "create:iron_sheet")); input.getStackInSlot(4).setCount(4);
        input.setStackInSlot(5, new ItemStack(Items.OAK_LOG, 6));
        input.setStackInSlot(6, new ItemStack(Items.GOLD_INGOT, 1));
        List<IItemHandler> inputs = List.of(input);
        List<CraftingRecipe> recipes = recipes(helper);
        Map<RecipeUtils.StackKey, Integer> pool = new HashMap<>();
        Map<RecipeUtils.StackKey, Integer> missing = new HashMap<>();

        // Both calls share the same handlers, pool and missing map. The second call therefore only
        // sees what the ticker craft left behind.
        int tickerProduced = CraftExecutor.craftProduct(ticker, 1, inputs, pool, missing, new ArrayList<>(), 0, recipes, regs);
        // The standalone link request must succeed on its own materials. The assertions after it
        // check that it produced at least one, that a link sits in the pool, and that nothing is
        // missing.
        int linkProduced = CraftExecutor.craftProduct(link, 1, inputs, pool, missing, new ArrayList<>(), 0, recipes, regs);
        helper.assertTrue(tickerProduced >= 1, "stock_ticker 应产出 >=1，实际 " + tickerProduced);
        helper.assertTrue(linkProduced >= 1, "独立 stock_link 应产出 >=1，实际 " + linkProduced);
        helper.assertTrue(poolCount(pool, link) >= 1, "outputPool 应有独立 stock_link");
        helper.assertTrue(missing.isEmpty(), "不应缺料，实际 " + missing);
        helper.succeed();
    }

    // 写回验证：对 copyPages() 产出的副本勾选 checked 后写回 DataComponent，
    // 旧快照应能通过 ItemStack.matches 感知到变化。
    @GameTest(template = "empty")
    public static void checkedWriteBackIsVisibleToOldSnapshot(GameTestHelper helper) {
        // Builds a real clipboard holding one unchecked iron-ingot entry for 32.
        ItemStack clipboard = clipboardWithIron(32);
        // The snapshot is taken before any change. It is the old value that the matches check
        // below compares against.
        ItemStack beforeSnapshot = clipboard.copy();

        // copyPages runs before checked is changed. Flipping checked on the copy then leaves the
        // entries held by the stack untouched.
        List<List<ClipboardEntry>> pages = CraftExecutor.copyPages(ClipboardEntry.readAll(clipboard));
        ClipboardEntry target = pages.get(0).get(0);
        helper.assertTrue(!target.checked, "前置：条目应为未勾选");
        target.checked = true;

        // Writes the edited pages back into the clipboard stack's data component.
        CraftExecutor.writeBackClipboard(clipboard, pages);

        // Reads back through ClipboardIO from the stack itself, so the check sees what was
        // actually stored rather than the edited copy.
        List<ClipboardEntry> after = ClipboardIO.readAllEntries(clipboard);
        helper.assertTrue(after.size() == 1 && after.get(0).checked, "写回后剪贴板条目应已勾选");
        // If the old snapshot still matches, the component change was not detected as a
        // difference. The message below explains the in-game symptom.
        helper.assertTrue(!ItemStack.matches(beforeSnapshot, clipboard),
            "ItemStack.matches(改动前的快照, 当前值) 必须为 false —— 否则 PatchedDataComponentMap.set 判为无差异、服务端从不下发该槽位，玩家会看到「合成了但剪贴板没勾」。请确认 copyPages 是在改 checked **之前**调用的。");
        helper.succeed();
    }

    // 深拷贝性质：copyPages 产出的页、条目、图标都是新实例，修改副本不得影响原件。
    @GameTest(template = "empty")
    public static void copyPagesProducesDetachedEntries(GameTestHelper helper) {
        // Reads the original pages directly, with no copy, so later mutations can be checked for
        // leaking into them.
        List<List<ClipboardEntry>> original = ClipboardEntry.readAll(clipboardWithIron(32));
        ClipboardEntry oldEntry = original.get(0).get(0);
        helper.assertTrue(!oldEntry.checked, "前置：原条目应为未勾选");
        helper.assertTrue(oldEntry.itemAmount == 32, "前置：原条目数量应为 32");

        List<List<ClipboardEntry>> detached = CraftExecutor.copyPages(original);
        // These are reference-identity checks at each level: page list, page, entry and icon
        // stack.
        helper.assertTrue(detached != original, "返回的页列表必须是新 List 实例");
        helper.assertTrue(detached.get(0) != original.get(0), "每页必须是新 List 实例");
        ClipboardEntry newEntry = detached.get(0).get(0);
        helper.assertTrue(newEntry != oldEntry, "条目必须是新实例，不能复用入参对象");
        helper.assertTrue(newEntry.icon != oldEntry.icon, "icon 也必须是副本，不能共享 ItemStack 实例");

        // Mutates only the copy. The original entry's checked flag and amount of 32 must stay as
        // they were.
        newEntry.checked = true;
        helper.assertTrue(!oldEntry.checked, "改深拷贝条目的 checked 不得影响原条目 —— 否则新旧值会因别名而\"相等\"，服务端物品栏同步的差异检测就失效了");
        helper.assertTrue(oldEntry.itemAmount == 32, "原条目数量不得被改动");
        newEntry.icon.setCount(5);
        // Setting the copied icon's count to 5 must leave the original icon at 1. A shared
        // ItemStack would show 5 here.
        helper.assertTrue(oldEntry.icon.getCount() == 1, "改副本 icon 不应影响原 icon，实际 " + oldEntry.icon.getCount());
        helper.succeed();
    }

    /** 构造真实剪贴板：含 1 条铁锭条目，内容由 ClipboardIO.buildContent 生成。 */
    private static ItemStack clipboardWithIron(int amount) {
        // LinkedHashMap keeps insertion order. With one entry, the built content has exactly one
        // row on page 0.
        Map<ItemStack, Integer> materials = new LinkedHashMap<>();
        materials.put(new ItemStack(Items.IRON_INGOT), amount);
        ItemStack clipboard = new ItemStack(AllBlocks.CLIPBOARD.get().asItem());
        // Stores the built content under Create's clipboard content component, which is the same
        // component ClipboardEntry.readAll and ClipboardIO read from.
        clipboard.set(AllDataComponents.CLIPBOARD_CONTENT, ClipboardIO.buildContent(materials));
        return clipboard;
    }

    /** 配方中非空原料的个数。 */
    private static int nonEmptyIngredientCount(CraftingRecipe r) {
        int n = 0;
        // Skips ingredients that are empty or have no items, so padded shaped grids don't inflate
        // the count. For example, a 3x3 recipe using 2 real slots counts as 2.
        for (Ingredient ing : r.getIngredients()) if (!ing.isEmpty() && !ing.hasNoItems()) n++;
        return n;
    }

    /**
     * Compared against RecipeUtils.itemId, so only these two ids get reordered.
     */
    private static final Set<String> HOOK_ITEMS = Set.of("create:gearbox", "create:vertical_gearbox");
    /**
     * Returns the candidate list unchanged for any other item. For the two gearbox ids it sorts a
     * copy ascending by real ingredient count, which puts the fewest-ingredient recipe first.
     * List.sort is stable, so ties keep their incoming order.
     */
    private static final CraftExecutor.CandidateReorder CONVERSION_FIRST = (item, candidates) -> {
        if (!HOOK_ITEMS.contains(RecipeUtils.itemId(item.getItem()))) return candidates;
        List<CraftingRecipe> sorted = new ArrayList<>(candidates);
        sorted.sort(Comparator.comparingInt(CraftExecutorGameTest::nonEmptyIngredientCount));
        return sorted;
    };

    // 候选顺序不得影响可得量：CONVERSION_FIRST 把 gearbox 的候选按非空原料数升序排列，
    // 原料最少的（*_from_conversion）排在前面；maxObtainable(gearbox) 仍应算到 >= 1，依赖候选回退重试。
    @GameTest(template = "empty")
    public static void gearboxObtainableIsCandidateOrderIndependent(GameTestHelper helper) {
        RegistryAccess regs = helper.getLevel().registryAccess();
        ItemStack gearbox = itemOrEmpty(regs, "create:gearbox");
        ItemStack vertical = itemOrEmpty(regs, "create:vertical_gearbox");
        ItemStack casing = itemOrEmpty(regs, "create:andesite_casing");
        ItemStack cogwheel = itemOrEmpty(regs, "create:cogwheel");
        // Skips with a warning when any of the four Create items cannot be resolved.
        if (gearbox.isEmpty() || vertical.isEmpty() || casing.isEmpty() || cogwheel.isEmpty()) {
            CreateClipboardBox.LOGGER.warn("[CV] create 物品缺失，跳过 gearbox 候选顺序用例");
            helper.succeed(); return;
        }
        // With fewer than two candidates, reordering changes nothing, so the test could not tell
        // fallback from no fallback.
        if (RecipeUtils.findRecipes(recipes(helper), gearbox, regs).size() < 2) {
            CreateClipboardBox.LOGGER.warn("[CV] gearbox 只有一条候选配方，本用例的判别条件不成立，跳过");
            helper.succeed(); return;
        }
        // Installs the hook before any planning or crafting. The finally block below removes it
        // even when an assertion throws.
        CraftExecutor.setCandidateReorderForTest(CONVERSION_FIRST);
        try {
            ItemStackHandler input = new ItemStackHandler(4);
            input.setStackInSlot(0, casing.copy());
            // The input is 1 casing plus 4 cogwheels, which the assertion message treats as
            // exactly one gearbox's worth of materials.
            input.setStackInSlot(1, cogwheel.copy()); input.getStackInSlot(1).setCount(4);
            List<IItemHandler> inputs = List.of(input);
            var total = CraftExecutor.scanInputs(inputs);

            // 根因断言：可得量不得依赖候选顺序
            int max = CraftExecutor.maxObtainable(gearbox, total, new HashSet<>(), 0, recipes(helper), regs);
            // Even with the fewest-ingredient candidate tried first, the result must still reach
            // at least 1. This only holds if a failed candidate falls back to the next one.
            helper.assertTrue(max >= 1, "候选顺序不得影响可得量：casing x1 + cogwheel x4 足够做 1 个 gearbox，但 maxObtainable 算得 "
                + max + " —— 说明取配方时只用了第一条候选、没有回退（若第一条是 *_from_conversion，就会递归回自己并被 visited 挡成 0）");

            Map<RecipeUtils.StackKey, Integer> pool = new HashMap<>();
            Map<RecipeUtils.StackKey, Integer> missing = new HashMap<>();
            // Uses the same hook for crafting. A pool gearbox with no materials consumed, or with
            // entries in missing, counts as a failure.
            int produced = CraftExecutor.craftProduct(gearbox, 1, inputs, pool, missing, new ArrayList<>(), 0, recipes(helper), regs);
            helper.assertTrue(produced >= 1, "craftProduct 应产出 >=1 个 gearbox，实际 " + produced);
            helper.assertTrue(poolCount(pool, gearbox) >= 1, "outputPool 应有 gearbox");
            helper.assertTrue(missing.isEmpty(), "料是够的，不应报缺料；实际 missing=" + missing
                + "（这是「幽灵成品」特征：计入了产出却没消耗料）");
            // Both casing and cogwheels must hit zero, which proves the produced gearbox actually
            // came from the inputs.
            helper.assertTrue(handlerCount(input, casing) == 0 && handlerCount(input, cogwheel) == 0,
                "合成 gearbox 必须消耗掉 casing 与 cogwheel，实际剩 casing=" + handlerCount(input, casing)
                + " cogwheel=" + handlerCount(input, cogwheel));
        } finally {
            // Passing null clears the hook so that later tests are not affected by this test's
            // ordering.
            CraftExecutor.setCandidateReorderForTest(null);
        }
        helper.succeed();
    }

    // 单配方路径：iron_block 只有一条候选配方。
    @GameTest(template = "empty")
    public static void singleCandidatePathUnchanged(GameTestHelper helper) {
        RegistryAccess regs = helper.getLevel().registryAccess();
        ItemStack block = new ItemStack(Items.IRON_BLOCK);
        // This is a hard precondition: the test fails rather than skips if the datapack gives
        // iron_block more or fewer than one recipe.
        List<CraftingRecipe> candidates = RecipeUtils.findRecipes(recipes(helper), block, regs);
        helper.assertTrue(candidates.size() == 1, "前置条件：minecraft:iron_block 应只有一条配方（数据包若变动需调整本用例），实际 " + candidates.size());

        ItemStackHandler input = new ItemStackHandler(2);
        input.setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 9));
        List<IItemHandler> inputs = List.of(input);
        var total = CraftExecutor.scanInputs(inputs);
        // 9 ingots make exactly 1 block, leaving no remainder for a second.
        int max = CraftExecutor.maxObtainable(block, total, new HashSet<>(), 0, recipes(helper), regs);
        helper.assertTrue(max == 1, "9 铁锭应恰好可得 1 个铁块，实际 " + max);

        Map<RecipeUtils.StackKey, Integer> pool = new HashMap<>();
        Map<RecipeUtils.StackKey, Integer> missing = new HashMap<>();
        // Requests 1 block. All 9 ingots must leave the handler, and the pool must hold exactly 1.
        int produced = CraftExecutor.craftProduct(block, 1, inputs, pool, missing, new ArrayList<>(), 0, recipes(helper), regs);
        helper.assertTrue(produced == 1, "应产出 1 个铁块，实际 " + produced);
        helper.assertTrue(poolCount(pool, block) == 1, "outputPool 应有 1 铁块");
        helper.assertTrue(missing.isEmpty(), "不应缺料，实际 " + missing);
        helper.assertTrue(handlerCount(input, new ItemStack(Items.IRON_INGOT)) == 0,
            "9 铁锭应被全部消耗，实际剩 " + handlerCount(input, new ItemStack(Items.IRON_INGOT)));
        helper.succeed();
    }

    // ---- 超大槽位容量 ----

    /** 槽位上限可超过物品堆叠上限的 handler；单次 extract 最多取出 getMaxStackSize() 个。 */
    private static final class OversizedSlotHandler extends ItemStackHandler {
        /**
         * The per-slot capacity reported for every slot, independent of the item's own max stack
         * size.
         */
        private final int slotLimit;
        OversizedSlotHandler(int slots, int slotLimit) { super(slots); this.slotLimit = slotLimit; }

        /**
         * Every slot reports the same limit, so a 960-item stack fits in one slot.
         */
        @Override
        public int getSlotLimit(int slot) { return slotLimit; }

        protected int getStackLimit(int slot, ItemStack stack) {
            // Uses the larger of slotLimit and the item's max stack. For ingots with slotLimit
            // 960, that gives 960.
            return Math.max(slotLimit, stack.getMaxStackSize());
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Each extract is capped at the item's max stack size, 64 for ingots. Taking 180
            // ingots therefore needs at least three calls on the same slot.
            int perCall = getStackInSlot(slot).getMaxStackSize();
            return super.extractItem(slot, Math.min(amount, perCall), simulate);
        }
    }

    // 超大槽位的输入：规划必须读到槽位真实数量，单次 extract 受 64 限制时仍要抽够料。
    @GameTest(template = "empty")
    public static void oversizedSlotNotReportedMissing(GameTestHelper helper) {
        // Four slots of 960 each, with all 960 ingots in slot 0.
        ItemStackHandler input = new OversizedSlotHandler(4, 960);
        input.setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 960));
        List<IItemHandler> inputs = List.of(input);
        RegistryAccess regs = helper.getLevel().registryAccess();

        // Must report 960 from the slot's real count, not 64 or a per-extract amount.
        var total = CraftExecutor.scanInputs(inputs);
        helper.assertTrue(total.getOrDefault(RecipeUtils.key(new ItemStack(Items.IRON_INGOT)), 0) == 960,
            "scanInputs 必须读到槽位真实数量 960（这是规划口径的基准）");

        ItemStack block = new ItemStack(Items.IRON_BLOCK);
        int max = CraftExecutor.maxObtainable(block, total, new HashSet<>(), 0, recipes(helper), regs);
        // 960 / 9 = 106 with 6 ingots left over, so the bound is at least 106.
        helper.assertTrue(max >= 106, "960 铁锭至少应可得 106 个铁块（960/9），实际 " + max);

        Map<RecipeUtils.StackKey, Integer> pool = new HashMap<>();
        Map<RecipeUtils.StackKey, Integer> missing = new HashMap<>();
        // 20 blocks × 9 = 180 ingots, so 960 − 180 = 780 must remain in the slot.
        int produced = CraftExecutor.craftProduct(block, 20, inputs, pool, missing, new ArrayList<>(), 0, recipes(helper), regs);
        helper.assertTrue(produced == 20, "应产出 20 个铁块，实际 " + produced);
        helper.assertTrue(missing.isEmpty(), "料绝对够（960 铁锭只用了 180），不得报缺料；实际 missing=" + missing
            + " —— 若这里出现 iron_ingot，说明单槽只抽了一次、被 64 卡住了");
        helper.assertTrue(handlerCount(input, new ItemStack(Items.IRON_INGOT)) == 780,
            "960 - 180 应剩 780 铁锭，实际 " + handlerCount(input, new ItemStack(Items.IRON_INGOT)));
        helper.succeed();
    }

    // 超大槽位的存入：按每槽真实上限分发，500 个木板应全部放入。
    @GameTest(template = "empty")
    public static void oversizedSlotAcceptsFullDeposit(GameTestHelper helper) {
        // Two slots × 960 gives 1920 capacity, so all 500 planks fit without any overflow.
        ItemStackHandler output = new OversizedSlotHandler(2, 960);
        ItemStack planks = new ItemStack(Items.OAK_PLANKS);
        Map<RecipeUtils.StackKey, Integer> pool = new HashMap<>();
        pool.put(RecipeUtils.key(planks), 500);
        Map<RecipeUtils.StackKey, Integer> overflow = new HashMap<>();
        // Overflow would only appear if the stack being inserted were first cut down to the item's
        // normal max size.
        int deposited = CraftExecutor.deposit(pool, List.of(output), overflow);
        helper.assertTrue(deposited == 500, "2 槽 × 960 容量应全部放入 500，实际 " + deposited);
        helper.assertTrue(overflow.isEmpty(), "不该有溢出（容量足够），实际 overflow=" + overflow
            + " —— 出现溢出说明待插堆被压到了 getMaxStackSize()");
        helper.assertTrue(handlerCount(output, planks) == 500, "output 应有 500 木板");
        helper.succeed();
    }

    // splitForGive：超量物品按 64 一堆切分，每堆都 ≤99 可序列化，总数不变。
    @GameTest(template = "empty")
    public static void overflowChunksAreAlwaysSerializable(GameTestHelper helper) {
        ItemStack template = new ItemStack(Items.IRON_INGOT);
        // 2094 = 32 × 64 + 46, which gives 33 parts.
        List<ItemStack> parts = CraftExecutor.splitForGive(template, 2094);
        int sum = 0;
        for (int i = 0; i < parts.size(); i++) {
            ItemStack p = parts.get(i);
            helper.assertTrue(p.getCount() <= 99, "每一堆都必须 ≤99（否则存档时 ItemStack.save() 抛异常），实际 " + p.getCount());
            // Every part except the last must be exactly 64. The last must be 46.
            int expected = (i + 1 < parts.size()) ? 64 : 46;
            helper.assertTrue(p.getCount() == expected, "第 " + i + " 堆应为 " + expected + "，实际 " + p.getCount());
            helper.assertTrue(ItemStack.isSameItemSameComponents(p, template), "堆内容不得改变");
            sum += p.getCount();
        }
        helper.assertTrue(sum == 2094, "切分不得丢件，实际合计 " + sum);
        helper.assertTrue(parts.size() == 33, "2094 = 32×64 + 46 → 33 堆，实际 " + parts.size());
        helper.succeed();
    }

    private static ItemStack itemOrEmpty(RegistryAccess regs, String id) {
        // Returns ItemStack.EMPTY when the lookup yields null, so callers can skip with isEmpty. A
        // found item comes back as a stack of 1.
        Item item = regs.registryOrThrow(Registries.ITEM).get(ResourceLocation.parse(id));
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }
}
