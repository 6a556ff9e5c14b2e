/*
 * Game tests for the crafting debug log (CraftDebugLog) and the shortfall diagnostics
 * (CraftDiagnostics). Each log test points the static log at a fresh directory, picks a mode,
 * fills a Session through line, put, node, clipboardTag, containerTag or throwable, then finishes
 * it and reads the written .log back to check its sections. The mode and directory are static
 * state shared by every test, so each log test calls restore on both its success and exception
 * paths. The diagnostics tests turn an ItemStackHandler into StackKey counts with
 * CraftExecutor.scanInputs and ask explain, with the world's crafting recipes, why a target amount
 * cannot be made.
 */
package com.talvofen.createclipboardbox;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.equipment.clipboard.ClipboardContent;
import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.simibubi.create.content.equipment.clipboard.ClipboardOverrides;
import com.talvofen.createclipboardbox.autocraft.CraftExecutor;
import com.talvofen.createclipboardbox.autocraft.RecipeUtils;
import com.talvofen.createclipboardbox.debug.CraftDebugLog;
import com.talvofen.createclipboardbox.debug.CraftDiagnostics;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * With the prefix turned off, the template "empty" is looked up by that bare name rather than with
 * this class's name in front.
 */
@GameTestHolder("createclipboardbox")
@PrefixGameTestTemplate(false)
public class CraftDebugLogGameTest {

    /** 取当前世界的全部合成配方。 */
    private static List<CraftingRecipe> recipes(GameTestHelper h) {
        // Fetched again on each call. The same list type is what both explain and maxObtainable
        // take.
        return RecipeUtils.getCraftingRecipes(h.getLevel().getRecipeManager());
    }

    /** 每个用例独享一个空目录，避免文件被上一个用例残留。 */
    private static Path freshDir(GameTestHelper helper, String name) throws Exception {
        // The nanoTime suffix keeps two runs of the same case, or a repeated name, from sharing a
        // directory. The path is relative to the working directory.
        Path dir = Path.of("build", "tmp", "dbgtest", name + "-" + System.nanoTime());
        Files.createDirectories(dir);
        // The directory is redirected before the reset, so whatever the reset clears is cleared
        // with the test directory already in place.
        CraftDebugLog.setDirectoryForTest(dir);
        CraftDebugLog.resetForTest();
        return dir;
    }

    /**
     * Puts the shared static state back: no test directory, and FAILURE mode, which the failure
     * test shows writes failures but not successes. Without this, a test that leaves ALWAYS or a
     * temp directory set would change what later cases and real crafts write.
     */
    private static void restore() {
        CraftDebugLog.setDirectoryForTest(null);
        CraftDebugLog.setMode(CraftDebugLog.Mode.FAILURE);
        CraftDebugLog.resetForTest();
    }

    private static List<Path> logFiles(Path dir) throws Exception {
        try (Stream<Path> s = Files.list(dir)) {
            // Keeps only the .log files, so the companion .nbt.gz files are not counted. The
            // result is sorted by path.
            return s.filter(p -> p.getFileName().toString().endsWith(".log")).sorted().toList();
        }
    }

    private static String read(Path p) throws Exception {
        return Files.readString(p, StandardCharsets.UTF_8);
    }

    // ============================================================ 落盘策略

    /** OFF：什么都不写。 */
    @GameTest(template = "empty")
    public static void offModeWritesNothing(GameTestHelper helper) {
        try {
            Path dir = freshDir(helper, "off");
            CraftDebugLog.setMode(CraftDebugLog.Mode.OFF);
            // Only the decision is asked here; no session is started. The empty directory then
            // confirms nothing was written while setting up.
            helper.assertTrue(!CraftDebugLog.wouldWrite("EXCEPTION"), "OFF 时不应写");
            helper.assertTrue(!CraftDebugLog.wouldWrite("SUCCESS"), "OFF 时不应写");
            helper.assertTrue(logFiles(dir).isEmpty(), "OFF 模式目录应为空");
            restore();
            helper.succeed();
        } catch (Exception e) {
            // Restores before rethrowing. The checked exceptions from file I/O are wrapped because
            // the test method does not declare them.
            restore();
            throw new RuntimeException(e);
        }
    }

    /** FAILURE：失败/异常/客户端请求原文 一律写；成功不写。 */
    @GameTest(template = "empty")
    public static void failureModeWritesOnlyFailures(GameTestHelper helper) {
        try {
            freshDir(helper, "failure");
            CraftDebugLog.setMode(CraftDebugLog.Mode.FAILURE);
            // Outcome labels are plain strings. In this mode every failure-type label tested
            // below, plus CLIENT_REQUEST, must be written, and only SUCCESS is skipped.
            helper.assertTrue(!CraftDebugLog.wouldWrite("SUCCESS"), "FAILURE 模式：成功不应落盘");
            helper.assertTrue(CraftDebugLog.wouldWrite("EXCEPTION"), "FAILURE 模式：异常必须落盘");
            helper.assertTrue(CraftDebugLog.wouldWrite("MISSING_MATERIALS"), "FAILURE 模式：缺料必须落盘");
            helper.assertTrue(CraftDebugLog.wouldWrite("NOTHING_CRAFTED"), "FAILURE 模式：什么都没合成必须落盘");
            helper.assertTrue(CraftDebugLog.wouldWrite("CLIENT_REQUEST"), "FAILURE 模式：客户端请求原文必须留痕");
            restore();
            helper.succeed();
        } catch (Exception e) {
            restore();
            throw new RuntimeException(e);
        }
    }

    /** ALWAYS：每次合成都写。 */
    @GameTest(template = "empty")
    public static void alwaysModeWritesEverything(GameTestHelper helper) {
        try {
            freshDir(helper, "always");
            CraftDebugLog.setMode(CraftDebugLog.Mode.ALWAYS);
            helper.assertTrue(CraftDebugLog.wouldWrite("SUCCESS"), "ALWAYS 成功也应写");
            helper.assertTrue(CraftDebugLog.wouldWrite("MANUAL"), "ALWAYS 全写");
            restore();
            helper.succeed();
        } catch (Exception e) {
            restore();
            throw new RuntimeException(e);
        }
    }

    // ============================================================ 落盘内容完整度

    /** 核心：落盘的文本包含摘要 + 剪贴板与容器内容 + 完整 SNBT + 同名 .nbt.gz。 */
    @GameTest(template = "empty")
    public static void dumpContainsClipboardContainersAndSummary(GameTestHelper helper) {
        try {
            Path dir = freshDir(helper, "content");
            CraftDebugLog.setMode(CraftDebugLog.Mode.ALWAYS);

            // 一个方便区分内容的容器
            ItemStackHandler handler = new ItemStackHandler(4);
            // The counts 43 and 24 make the stacks easy to tell apart in the dump.
            handler.setStackInSlot(0, new ItemStack(Items.OAK_LOG, 43));
            handler.setStackInSlot(1, new ItemStack(Items.REDSTONE, 24));

            RegistryAccess regs = helper.getLevel().registryAccess();
            CraftDebugLog.Session s = CraftDebugLog.begin("gametest");
            s.line("这是一行摘要，必须出现在文件里");
            s.put("recipeCount", 1234);
            CompoundTag clips = s.node("clipboards");
            // A Create clipboard with one unchecked entry that shows 8 oak planks with amount 5.
            // The paper stack on the next line is not a clipboard, so clipboardTag also has to
            // cope with an ordinary item.
            clips.put("main", s.clipboardTag(clipboardWith(new ItemStack(Items.OAK_PLANKS, 8), 5, false), regs));
            clips.put("offhand", s.clipboardTag(new ItemStack(Items.PAPER), regs));
            CompoundTag containers = s.node("containers");
            ListTag inputList = new ListTag();
            inputList.add(s.containerTag(0, new BlockPos(1, 2, 3), helper.getLevel(), handler));
            containers.put("input", inputList);

            // Returns the path of the written .log file. The unwritable-directory test shows it
            // returns null when writing fails.
            Path written = s.finishAlways("MANUAL");
            helper.assertTrue(written != null, "应写出文件");
            helper.assertTrue(Files.exists(written), "文件应存在：" + written);

            String text = read(written);
            helper.assertTrue(text.contains("诊断摘要"), "应含摘要小节");
            helper.assertTrue(text.contains("这是一行摘要"), "应含摘要原文");
            helper.assertTrue(text.contains("minecraft:oak_log"), "应含容器里的原木");
            helper.assertTrue(text.contains("minecraft:redstone"), "应含容器里的红石");
            // Either the component id or its pages key is accepted as proof that the clipboard
            // content was serialized.
            helper.assertTrue(text.contains("create:clipboard_content") || text.contains("pages"),
                    "应含剪贴板内容结构");
            helper.assertTrue(text.contains("minecraft:oak_planks"), "应含剪贴板条目物品");
            helper.assertTrue(text.contains("SNBT"), "应含完整 SNBT 小节");
            helper.assertTrue(text.contains("recipeCount"), "SNBT 应含自定义字段");

            // The companion name comes from the log file name, e.g. a.log becomes a.nbt.gz.
            // String.replace changes every ".log" in the name, not only the suffix.
            Path nbt = dir.resolve(written.getFileName().toString().replace(".log", ".nbt.gz"));
            helper.assertTrue(Files.exists(nbt), "应写出 .nbt.gz：" + nbt);
            restore();
            helper.succeed();
        } catch (Exception e) {
            restore();
            throw new RuntimeException(e);
        }
    }

    /** 容器内容按槽位逐一记录，含槽号/物品/数量/汇总。 */
    @GameTest(template = "empty")
    public static void containerDumpRecordsExactSlots(GameTestHelper helper) {
        try {
            freshDir(helper, "slots");
            CraftDebugLog.setMode(CraftDebugLog.Mode.ALWAYS);
            ItemStackHandler handler = new ItemStackHandler(3);
            // Only slot 2 of 3 is filled. The dump must skip empty slots 0 and 1 in contents yet
            // still report slots = 3, and it must keep the real slot index 2 rather than a list
            // position.
            handler.setStackInSlot(2, new ItemStack(Items.DIAMOND, 7));

            CraftDebugLog.Session s = CraftDebugLog.begin("gametest");
            CompoundTag tag = s.containerTag(0, new BlockPos(4, 5, 6), helper.getLevel(), handler);
            helper.assertTrue(tag.getInt("slots") == 3, "槽位数应 3，实际 " + tag.getInt("slots"));
            helper.assertTrue(tag.getInt("nonEmptySlots") == 1, "非空槽应 1");
            // The TAG_COMPOUND filter matters: vanilla getList returns an empty list when the
            // stored element type differs, which would make the size check fail.
            net.minecraft.nbt.ListTag contents = tag.getList("contents", Tag.TAG_COMPOUND);
            helper.assertTrue(contents.size() == 1, "内容应 1 条");
            CompoundTag only = contents.getCompound(0);
            helper.assertTrue(only.getInt("slot") == 2, "应记录在槽 2，实际 " + only.getInt("slot"));
            helper.assertTrue(only.getInt("count") == 7, "数量应 7");
            helper.assertTrue("minecraft:diamond".equals(only.getString("id")),
                    "id 应为 minecraft:diamond，实际 " + only.getString("id"));
            // totals is keyed by item id. With one stack of 7 diamonds, the total equals that
            // stack.
            helper.assertTrue(tag.getCompound("totals").getInt("minecraft:diamond") == 7, "汇总应 7");
            restore();
            helper.succeed();
        } catch (Exception e) {
            restore();
            throw new RuntimeException(e);
        }
    }

    // ============================================================ SNBT 美化正确性

    /** 字符串内的 {}[],: 不得被当作结构字符，否则美化后紧凑格式被破坏。 */
    @GameTest(template = "empty")
    public static void prettySnbtKeepsStringLiteralsIntact(GameTestHelper helper) {
        // The quoted value holds every structural character. The real list b:[1,2] gives the
        // printer something it must break, so the output has to contain a newline while the
        // literal stays whole.
        String snbt = "{a:\"pre{post},[x]:y\",b:[1,2]}";
        String pretty = CraftDebugLog.pretty(snbt);
        helper.assertTrue(pretty.contains("\"pre{post},[x]:y\""),
                "字符串字面量必须原样保留，实际：\n" + pretty);
        helper.assertTrue(pretty.contains("\n"), "结构化括号应换行");
        helper.succeed();
    }

    /** 单引号 SNBT 字符串内部必须原样保留，不得被换行切开。 */
    @GameTest(template = "empty")
    public static void prettySnbtHandlesSingleQuotedStrings(GameTestHelper helper) {
        // A single-quoted string holding double quotes and nested braces and brackets. The printer
        // has to track single quotes as well as double quotes.
        String snbt = "{nbt:'{components:{\"create:clipboard_content\":{pages:[[{checked:0b}]]}}}',count:1}";
        String pretty = CraftDebugLog.pretty(snbt);
        helper.assertTrue(pretty.contains("'{components:{\"create:clipboard_content\":{pages:[[{checked:0b}]]}}}'"),
                "单引号字符串内部必须原样保留（不得被换行切开），实际：\n" + pretty);
        // 关键是单引号字符串不能被切段：
        int start = pretty.indexOf('\'');
        int end = pretty.indexOf('\'', start + 1);
        helper.assertTrue(start >= 0 && end > start, "应能定位单引号字符串");
        String inside = pretty.substring(start, end + 1);
        helper.assertTrue(!inside.contains("\n"), "单引号字符串内部不得插入换行，实际内容：\n" + inside);
        helper.succeed();
    }

    // ============================================================ 求解/规划诊断

    /** 材料不足 → 瓶颈指向原木（可用 1，需求大于可用）。 */
    @GameTest(template = "empty")
    public static void diagnosticsExplainMissingMaterial(GameTestHelper helper) {
        RegistryAccess regs = helper.getLevel().registryAccess();
        ItemStackHandler input = new ItemStackHandler(2);
        input.setStackInSlot(0, new ItemStack(Items.OAK_LOG, 1));
        // Collapses the handler into item-key counts, here 1 oak log.
        Map<RecipeUtils.StackKey, Integer> total = CraftExecutor.scanInputs(List.of(input));

        // The arguments are the target item, the amount wanted, the available counts, the recipes,
        // the registries, the ids forced to count as raw (none), and the preferred items. A
        // vanilla oak log makes 4 planks, so 8 planks need 2 logs against 1 available.
        List<CraftDiagnostics.Shortfall> why = CraftDiagnostics.explain(
                new ItemStack(Items.OAK_PLANKS), 8, total, recipes(helper), regs, Set.of(),
                RecipeUtils.getConfiguredPreferredItems());
        helper.assertTrue(!why.isEmpty(), "应给出瓶颈（料不足）");
        boolean mentionsLog = false;
        // Other entries may appear, for example other wood paths, so only the oak_log entry is
        // checked; one has to exist.
        for (CraftDiagnostics.Shortfall s : why) {
            if (s.itemId().equals("minecraft:oak_log")) {
                mentionsLog = true;
                helper.assertTrue(s.available() == 1, "可用原木应 1，实际 " + s.available());
                helper.assertTrue(s.needed() > s.available(), "需求应大于可用");
                helper.assertTrue(s.deficit() >= 1, "差额应 >=1");
            }
        }
        helper.assertTrue(mentionsLog, "瓶颈应指向原木，实际：" + why);
        helper.succeed();
    }

    /** 本来能合成（料充足）→ 不报瓶颈（诊断只解释失败，不误报成功的算）。 */
    @GameTest(template = "empty")
    public static void diagnosticsReportNothingWhenSufficient(GameTestHelper helper) {
        RegistryAccess regs = helper.getLevel().registryAccess();
        ItemStackHandler input = new ItemStackHandler(2);
        // The 8 planks need 2 logs and 4 are on hand, so any shortfall reported here would be a
        // false report.
        input.setStackInSlot(0, new ItemStack(Items.OAK_LOG, 4)); // 4 原木够做 8 木板
        Map<RecipeUtils.StackKey, Integer> total = CraftExecutor.scanInputs(List.of(input));

        List<CraftDiagnostics.Shortfall> why = CraftDiagnostics.explain(
                new ItemStack(Items.OAK_PLANKS), 8, total, recipes(helper), regs, Set.of(),
                RecipeUtils.getConfiguredPreferredItems());
        helper.assertTrue(why.isEmpty(), "料齐时不应报瓶颈，实际：" + why);
        helper.succeed();
    }

    /** 钻石块与钻石可互相合成——诊断必须有界、快速终止不死循环。 */
    @GameTest(template = "empty")
    public static void diagnosticsTerminateOnReversibleRecipes(GameTestHelper helper) {
        RegistryAccess regs = helper.getLevel().registryAccess();
        // An empty inventory with diamond block ↔ 9 diamonds recipes forms a cycle. The search has
        // to stop on its own, and it still has to name at least one missing item.
        Map<RecipeUtils.StackKey, Integer> empty = new HashMap<>();
        long t0 = System.nanoTime();
        List<CraftDiagnostics.Shortfall> why = CraftDiagnostics.explain(
                new ItemStack(Items.DIAMOND_BLOCK), 1000, empty, recipes(helper), regs, Set.of(),
                RecipeUtils.getConfiguredPreferredItems());
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        // The 5000 ms bound is measured by wall clock around the single explain call.
        helper.assertTrue(ms < 5000L, "诊断应快速返回（有界），实测 " + ms + " ms");
        helper.assertTrue(!why.isEmpty(), "无料时应至少给出一条瓶颈");
        helper.succeed();
    }

    /** 玩家强制原料：停在该物品，不再深钻。 */
    @GameTest(template = "empty")
    public static void diagnosticsRespectForcedRaw(GameTestHelper helper) {
        RegistryAccess regs = helper.getLevel().registryAccess();
        ItemStack slime = new ItemStack(Items.SLIME_BALL);
        // Slime balls can be crafted from a slime block. Forcing slime_ball as raw must stop the
        // walk there, leaving exactly one shortfall: needed 5, available 0.
        List<CraftDiagnostics.Shortfall> why = CraftDiagnostics.explain(
                slime, 5, new HashMap<>(), recipes(helper), regs, Set.of("minecraft:slime_ball"),
                RecipeUtils.getConfiguredPreferredItems());
        boolean hit = false;
        for (CraftDiagnostics.Shortfall s : why) {
            if (s.itemId().equals("minecraft:slime_ball")) {
                hit = true;
                helper.assertTrue(s.needed() == 5, "需求应 5，实际 " + s.needed());
                helper.assertTrue(s.available() == 0, "可用应 0");
            }
        }
        helper.assertTrue(hit, "强制原料应作为瓶颈自身被报出，实际：" + why);
        helper.assertTrue(why.size() == 1, "强制原料不应继续下探，实际 " + why.size() + " 条");
        helper.succeed();
    }

    // ============================================================ 边界 / 不抛异常

    /** 落盘目录不可写时绝不抛异常到调用方。 */
    @GameTest(template = "empty")
    public static void unwritableDirectoryDoesNotThrow(GameTestHelper helper) {
        try {
            // 把目录指向一个“文件”下面（必然失败）
            Path file = Path.of("build", "tmp", "dbgtest", "not-a-dir-" + System.nanoTime());
            Files.createDirectories(file.getParent());
            Files.writeString(file, "x", StandardCharsets.UTF_8);
            CraftDebugLog.setDirectoryForTest(file.resolve("sub"));
            CraftDebugLog.setMode(CraftDebugLog.Mode.ALWAYS);

            CraftDebugLog.Session s = CraftDebugLog.begin("gametest");
            s.line("这次落盘应失败但绝不抛异常");
            Path p = null;
            // Catching Throwable makes even an Error a test failure rather than a crash. restore
            // runs first because assertTrue(false) throws and would skip it.
            try {
                p = s.finishAlways("MANUAL");
            } catch (Throwable t) {
                restore();
                helper.assertTrue(false, "落盘失败必须被吞掉，实际抛出：" + t);
            }
            helper.assertTrue(p == null, "落盘失败应返回 null，实际 " + p);
            restore();
            helper.succeed();
        } catch (Exception e) {
            restore();
            throw new RuntimeException(e);
        }
    }

    /** ItemStack 与 StackKey 两种键类型都能转成品名计数。 */
    @GameTest(template = "empty")
    public static void toIdCountsHandlesBothKeyTypes(GameTestHelper helper) {
        // Checks the StackKey-count form. The ItemStack-list form below has to add repeated items
        // together: 2 + 5 = 7.
        Map<RecipeUtils.StackKey, Integer> byKey = new LinkedHashMap<>();
        byKey.put(RecipeUtils.key(new ItemStack(Items.OAK_LOG)), 3);
        Map<String, Integer> a = CraftDebugLog.toIdCounts(byKey);
        helper.assertTrue(a.getOrDefault("minecraft:oak_log", 0) == 3, "StackKey 转换失败：" + a);

        java.util.List<ItemStack> stacks = new ArrayList<>();
        stacks.add(new ItemStack(Items.OAK_LOG, 2));
        stacks.add(new ItemStack(Items.OAK_LOG, 5)); // 同物品应累加
        Map<String, Integer> b = CraftDebugLog.toIdCounts(stacks);
        helper.assertTrue(b.getOrDefault("minecraft:oak_log", 0) == 7, "ItemStack 累加失败：" + b);
        helper.succeed();
    }

    /** 异常落盘时记录完整堆栈（含本测试类名）。 */
    @GameTest(template = "empty")
    public static void exceptionRecordsFullStackTrace(GameTestHelper helper) {
        try {
            freshDir(helper, "stack");
            CraftDebugLog.setMode(CraftDebugLog.Mode.ALWAYS);
            CraftDebugLog.Session s = CraftDebugLog.begin("gametest");
            // Created inside this method, so its stack trace contains this class's name, which the
            // text check below depends on.
            RuntimeException boom = new RuntimeException("人为异常-用于测试");
            s.throwable("exception", boom);
            Path p = s.finishAlways("EXCEPTION");
            helper.assertTrue(p != null, "应落盘");
            String text = read(p);
            helper.assertTrue(text.contains("人为异常-用于测试"), "应含异常 message");
            helper.assertTrue(text.contains("CraftDebugLogGameTest"), "应含完整堆栈（类名）");
            helper.assertTrue(text.contains("RuntimeException"), "应含异常类型");
            restore();
            helper.succeed();
        } catch (Exception e) {
            restore();
            throw new RuntimeException(e);
        }
    }

    // ============================================================ 综合：合成失败后能看到哪个产物算不出

    /** 合成未成功时，日志能区分哪种产物算不出来。 */
    @GameTest(template = "empty")
    public static void dumpExplainsWhichProductFailed(GameTestHelper helper) {
        try {
            Path dir = freshDir(helper, "partial");
            CraftDebugLog.setMode(CraftDebugLog.Mode.ALWAYS);
            RegistryAccess regs = helper.getLevel().registryAccess();
            ItemStackHandler input = new ItemStackHandler(2);
            // One log gives at most 4 planks, so maxObtainable is below 8 and the explain branch
            // is taken.
            input.setStackInSlot(0, new ItemStack(Items.OAK_LOG, 1)); // 只够做 4 木板
            List<IItemHandler> inputs = List.of(input);
            Map<RecipeUtils.StackKey, Integer> total = CraftExecutor.scanInputs(inputs);

            CraftDebugLog.Session s = CraftDebugLog.begin("gametest");
            // 逐产物计划：木板算不出（可合成上限 < 8），写进 plan.products
            CompoundTag planNode = s.node("plan");
            ListTag rows = new ListTag();
            planNode.put("products", rows);
            List<String> lines = new ArrayList<>();
            ItemStack planks = new ItemStack(Items.OAK_PLANKS);
            // Starts from a fresh HashSet and 0 as the initial state of the search, against the
            // same counts explain gets.
            int max = CraftExecutor.maxObtainable(planks, total, new HashSet<>(), 0, recipes(helper), regs);
            // explain is only asked when the amount cannot be reached, matching the rule from the
            // sufficient-materials test that a craftable target gets no shortfall.
            List<CraftDiagnostics.Shortfall> why = max >= 8 ? List.of()
                    : CraftDiagnostics.explain(planks, 8, total, recipes(helper), regs, Set.of(),
                    RecipeUtils.getConfiguredPreferredItems());
            CompoundTag row = new CompoundTag();
            row.putString("item", "minecraft:oak_planks");
            row.putInt("needed", 8);
            row.putInt("maxObtainable", max);
            // The row records needed and maxObtainable side by side. Here that is 8 against the 4
            // that one log allows, so outcome is "unable".
            row.putString("outcome", max >= 8 ? "OK" : "unable");
            rows.add(row);
            for (CraftDiagnostics.Shortfall sf : why) {
                // Each shortfall is written through its string form. The oak_log check below
                // relies on that string including the item id.
                lines.add("minecraft:oak_planks ← " + sf);
            }
            s.line("结果：1 种算不出（可合成量=" + max + "）");
            for (String l : lines) s.line("瓶颈：" + l);

            Path p = s.finishAlways("NOTHING_CRAFTED");
            helper.assertTrue(p != null, "应落盘");
            String text = read(p);
            helper.assertTrue(text.contains("minecraft:oak_planks"), "应含产物名");
            helper.assertTrue(text.contains("瓶颈"), "应含瓶颈小节");
            helper.assertTrue(text.contains("minecraft:oak_log"), "瓶颈应指向原木");
            // The test only adds a "plan" node with a "products" list, so this heading is expected
            // to come from how the session renders that node.
            helper.assertTrue(text.contains("逐产物计划"), "应含逐产物计划表");
            helper.assertTrue(java.nio.file.Files.exists(dir.resolve(p.getFileName())), "文件应真的在目录里");
            restore();
            helper.succeed();
        } catch (Exception e) {
            restore();
            throw new RuntimeException(e);
        }
    }

    // ---------------- helpers ----------------

    private static ItemStack clipboardWith(ItemStack icon, int amount, boolean checked) {
        // If Create's clipboard is not registered, the empty stack is returned as is and the
        // caller serializes an empty item.
        ItemStack clipboard = itemOrEmpty("create:clipboard");
        if (clipboard.isEmpty()) return clipboard;
        // Any failure while building the content is swallowed, leaving a blank clipboard, so the
        // dump test still runs. The ClipboardContent arguments other than the type and pages are
        // passed as given.
        try {
            ClipboardEntry e = new ClipboardEntry(checked, Component.literal("x"));
            e.displayItem(icon.copy(), amount);
            java.util.List<java.util.List<ClipboardEntry>> pages = new ArrayList<>();
            java.util.List<ClipboardEntry> page = new ArrayList<>(); page.add(e); pages.add(page);
            clipboard.set(AllDataComponents.CLIPBOARD_CONTENT, new ClipboardContent(
                    ClipboardOverrides.ClipboardType.WRITTEN, pages, false, 0, Optional.empty()));
        } catch (Throwable ignored) {
        }
        return clipboard;
    }

    private static ItemStack itemOrEmpty(String id) {
        // For an unknown id, the vanilla item registry returns its default entry, air, whose stack
        // is empty. So the caller's isEmpty check covers that case as well as the null branch. An
        // id with invalid characters makes parse throw.
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }
}
