/*
 * Game tests that run the crafting-tree expander, the clipboard writer and the recipe helpers in a
 * live server level. Each test builds clipboard entries or a material map and passes it to
 * RecipeExpander.expand, ClipboardIO.buildContent or a RecipeUtils query. It then checks the
 * returned raw-material map, pages or representative stack with helper assertions before calling
 * succeed. RecipeUtils keeps forced-raw and preferred-item settings as shared static state, and
 * tests that override them reset them with null in a finally block. The remaining tests rely on
 * those defaults being in place.
 */
package com.talvofen.createclipboardbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.simibubi.create.content.equipment.clipboard.ClipboardContent;
import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.talvofen.createclipboardbox.autocraft.ClipboardIO;
import com.talvofen.createclipboardbox.autocraft.RecipeExpander;
import com.talvofen.createclipboardbox.autocraft.RecipeUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("createclipboardbox")
@PrefixGameTestTemplate(false)
public class RecipeExpanderGameTest {

    /**
     * Builds an unchecked entry (the false flag) with placeholder text "test". Its display item
     * and amount are what the expander receives as product and count. Tests that need a checked
     * entry construct one directly.
     */
    private static ClipboardEntry entry(ItemStack icon, int amount) {
        return new ClipboardEntry(false, Component.literal("test")).displayItem(icon, amount);
    }

    /**
     * ItemStack does not override equals or hashCode, so map.get with a freshly built stack would
     * miss. This sums every value whose key matches key by item and components instead. It returns
     * 0 when nothing matches, which lets tests assert absence, such as zero wool or zero nuggets.
     */
    private static int count(Map<ItemStack, Integer> map, ItemStack key) {
        int total = 0;
        for (Map.Entry<ItemStack, Integer> e : map.entrySet()) {
            if (ItemStack.isSameItemSameComponents(e.getKey(), key)) {
                total += e.getValue();
            }
        }
        return total;
    }

    /**
     * Uses the same item-and-components match as count but returns at the first hit. It is used
     * where only presence matters and the quantity does not.
     */
    private static boolean hasItem(Map<ItemStack, Integer> map, ItemStack key) {
        for (ItemStack k : map.keySet()) {
            if (ItemStack.isSameItemSameComponents(k, key)) {
                return true;
            }
        }
        return false;
    }

    @GameTest(template = "empty")
    public static void planksAndIron(GameTestHelper helper) {
        List<ClipboardEntry> entries = List.of(
                entry(new ItemStack(Items.OAK_PLANKS), 10),
                entry(new ItemStack(Items.IRON_INGOT), 5));

        RecipeExpander.Result result = RecipeExpander.expand(entries, helper.getLevel());

        // One oak log crafts four planks, so 10 planks need ceil(10 / 4) = 3 logs. Iron ingots are
        // expected back unchanged at 5.
        int logs = count(result.rawMaterials(), new ItemStack(Items.OAK_LOG));
        int iron = count(result.rawMaterials(), new ItemStack(Items.IRON_INGOT));
        helper.assertTrue(logs == 3, "oak_log 应为 3，实际 " + logs);
        helper.assertTrue(iron == 5, "iron_ingot 应为 5，实际 " + iron);
        // A size of exactly 2 rules out any material in the result other than the logs and the
        // ingots.
        helper.assertTrue(result.rawMaterials().size() == 2, "原料种类应为 2，实际 " + result.rawMaterials().size());
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void cycleTreatedAsRaw(GameTestHelper helper) {
        List<ClipboardEntry> entries = List.of(entry(new ItemStack(Items.STRING), 8));

        RecipeExpander.Result result = RecipeExpander.expand(entries, helper.getLevel());

        // The assertion expects string to be kept as a cyclic raw material at its requested 8,
        // rather than being replaced by something it could be crafted from.
        int string = count(result.rawMaterials(), new ItemStack(Items.STRING));
        helper.assertTrue(string == 8, "string 应按循环原料保留为 8，实际 " + string);
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void checkedEntriesSkipped(GameTestHelper helper) {
        ClipboardEntry checkedPlanks = new ClipboardEntry(true, Component.literal("checked"))
                .displayItem(new ItemStack(Items.OAK_PLANKS), 10);
        List<ClipboardEntry> entries = List.of(checkedPlanks, entry(new ItemStack(Items.IRON_INGOT), 5));

        // The checked planks entry comes first and the unchecked iron entry second, so skipping
        // has to act per entry rather than ending the whole expansion.
        RecipeExpander.Result result = RecipeExpander.expand(entries, helper.getLevel());

        // The checked planks must contribute nothing, not even part of a log. skipped() must count
        // exactly that one checked entry.
        helper.assertTrue(!hasItem(result.rawMaterials(), new ItemStack(Items.OAK_LOG)),
                "已勾选木板不应被展开");
        helper.assertTrue(count(result.rawMaterials(), new ItemStack(Items.IRON_INGOT)) == 5,
                "未勾选铁锭应展开为 5");
        helper.assertTrue(result.skipped() == 1, "应跳过 1 条，实际 " + result.skipped());
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void buildContentPages(GameTestHelper helper) {
        ItemStack[] pool = {
                new ItemStack(Items.OAK_LOG), new ItemStack(Items.SPRUCE_LOG),
                new ItemStack(Items.BIRCH_LOG), new ItemStack(Items.JUNGLE_LOG),
                new ItemStack(Items.ACACIA_LOG), new ItemStack(Items.DARK_OAK_LOG),
                new ItemStack(Items.MANGROVE_LOG), new ItemStack(Items.CHERRY_LOG),
                new ItemStack(Items.COBBLESTONE), new ItemStack(Items.STONE),
                new ItemStack(Items.DIRT), new ItemStack(Items.GRAVEL),
                new ItemStack(Items.SAND), new ItemStack(Items.IRON_INGOT),
                new ItemStack(Items.GOLD_INGOT), new ItemStack(Items.COAL)
        };
        // LinkedHashMap keeps insertion order, so pool[0] (oak log) with count 1 becomes the first
        // entry of page one. The counts run from 1 to 16.
        Map<ItemStack, Integer> materials = new LinkedHashMap<>();
        for (int i = 0; i < pool.length; i++) {
            materials.put(pool[i], i + 1);
        }

        ClipboardContent content = ClipboardIO.buildContent(materials);
        // 16 materials at 15 entries per page give two pages: 15 entries on the first and the
        // remaining 1 on the second.
        helper.assertTrue(content.pages().size() == 2, "应 2 页，实际 " + content.pages().size());
        helper.assertTrue(content.pages().get(0).size() == 15, "第 1 页应 15 条");
        helper.assertTrue(content.pages().get(1).size() == 1, "第 2 页应 1 条");

        ClipboardEntry first = content.pages().get(0).get(0);
        helper.assertTrue(!first.icon.isEmpty(), "条目应有图标");
        // The first entry carries the oak log's count of 1 twice: as itemAmount and as "x1" inside
        // its text.
        helper.assertTrue(first.itemAmount == 1, "条目数量应为 1，实际 " + first.itemAmount);
        helper.assertTrue(first.text.getString().contains("x1"), "文本应含数量，实际: " + first.text.getString());
        helper.succeed();
    }

    /**
     * 写入板子的条目文本：总数 + 整堆/余数后缀" | {整堆}▤ +{余数}"，
     * 194 = 3 整堆 + 余 2。
     */
    @GameTest(template = "empty")
    public static void clipboardEntryHasStackRemainderSuffix(GameTestHelper helper) {
        Map<ItemStack, Integer> materials = new LinkedHashMap<>();
        materials.put(new ItemStack(Items.STONE), 194);
        ClipboardContent content = ClipboardIO.buildContent(materials);
        ClipboardEntry e = content.pages().get(0).get(0);
        // getString flattens the component tree into plain text, so name, total and suffix are
        // checked as one concatenated string.
        String plain = e.text.getString();
        helper.assertTrue(plain.endsWith(" | 3▤ +2"),
                "条目文本应以 \" | 3▤ +2\" 结尾（194=3组+2），实际: " + plain);
        helper.assertTrue(plain.contains("x194"), "文本应含总数 x194，实际: " + plain);
        helper.succeed();
    }

    /**
     * 整堆大小硬编码为 64，而非物品的最大堆叠数。
     * 雪球最大堆叠 16：20 个按 64 算为 0 组 + 20，按 16 算则会是 1 组 + 4。
     */
    @GameTest(template = "empty")
    public static void clipboardStackSizeIsHardcoded64NotMaxStackSize(GameTestHelper helper) {
        // This precondition confirms that the snowball's max stack really differs from 64.
        // Otherwise the suffix check below could not tell the two stack sizes apart.
        helper.assertTrue(new ItemStack(Items.SNOWBALL).getMaxStackSize() == 16,
                "前提：雪球最大堆叠应为 16，实际 " + new ItemStack(Items.SNOWBALL).getMaxStackSize());

        Map<ItemStack, Integer> materials = new LinkedHashMap<>();
        materials.put(new ItemStack(Items.SNOWBALL), 20);
        ClipboardEntry e = ClipboardIO.buildContent(materials).pages().get(0).get(0);
        String plain = e.text.getString();
        helper.assertTrue(plain.endsWith(" | 0▤ +20"),
                "应按硬编码 64 计算（0 组 + 20），而非按最大堆叠 16（会得 1 组 + 4）。实际: " + plain);
        helper.succeed();
    }

    /** 边界：恰好一整堆 64 -> 1 组 + 0 余；远少于一整堆 1 -> 0 组 + 1 余。 */
    @GameTest(template = "empty")
    public static void clipboardStackRemainderBoundaries(GameTestHelper helper) {
        // Each boundary case uses its own single-entry map, so the entry under test is always page
        // 0, index 0.
        Map<ItemStack, Integer> exact = new LinkedHashMap<>();
        exact.put(new ItemStack(Items.STONE), 64);
        String s64 = ClipboardIO.buildContent(exact).pages().get(0).get(0).text.getString();
        helper.assertTrue(s64.endsWith(" | 1▤ +0"), "64 应为 1 组 + 0，实际: " + s64);

        Map<ItemStack, Integer> one = new LinkedHashMap<>();
        one.put(new ItemStack(Items.DIRT), 1);
        String s1 = ClipboardIO.buildContent(one).pages().get(0).get(0).text.getString();
        helper.assertTrue(s1.endsWith(" | 0▤ +1"), "1 应为 0 组 + 1，实际: " + s1);
        helper.succeed();
    }

    /**
     * 条目 Component 的树结构：根为 empty 组件，extra 含 3 段——
     * 物品名（translate，带 show_item 悬停预览）、黑色数量 "x194"、灰色整堆/余数后缀 " | 3▤ +2"。
     */
    @GameTest(template = "empty")
    public static void clipboardEntryComponentStructureMatchesCreate(GameTestHelper helper) {
        Map<ItemStack, Integer> materials = new LinkedHashMap<>();
        materials.put(new ItemStack(Items.STONE), 194);
        ClipboardContent content = ClipboardIO.buildContent(materials);
        Component text = content.pages().get(0).get(0).text;

        // Encodes the component with the standard codec into JSON so its tree can be inspected
        // segment by segment. getOrThrow turns an encoding error into a test failure.
        JsonElement json = ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, text).getOrThrow();
        helper.assertTrue(json.isJsonObject(), "条目文本应可序列化为 JSON 对象");
        JsonObject obj = json.getAsJsonObject();
        helper.assertTrue(obj.has("extra"), "Create 原版结构根为 empty 组件，应含 extra 数组");
        JsonArray extra = obj.getAsJsonArray("extra");
        helper.assertTrue(extra.size() == 3, "应有 3 段（名称/黑色数量/灰色满组），实际 " + extra.size());

        JsonObject nameSeg = extra.get(0).getAsJsonObject();
        helper.assertTrue(nameSeg.has("translate"), "第 1 段应为 translate（物品名），实际: " + nameSeg);
        // The && short-circuits, so a missing hoverEvent fails the assertion instead of reaching
        // getAsJsonObject on an absent member.
        helper.assertTrue(nameSeg.has("hoverEvent")
                && "show_item".equals(nameSeg.getAsJsonObject("hoverEvent").get("action").getAsString()),
                "第 1 段应带 show_item 悬停预览，实际: " + nameSeg);

        JsonObject amtSeg = extra.get(1).getAsJsonObject();
        helper.assertTrue("black".equals(amtSeg.get("color").getAsString()), "第 2 段应为黑色，实际: " + amtSeg);
        // The amount segment is only checked with endsWith, so it may carry text before "x194".
        // The gray suffix segment below is compared exactly.
        helper.assertTrue(amtSeg.get("text").getAsString().endsWith("x194"), "第 2 段应为 x194，实际: " + amtSeg);

        JsonObject stackSeg = extra.get(2).getAsJsonObject();
        helper.assertTrue("gray".equals(stackSeg.get("color").getAsString()), "第 3 段应为灰色，实际: " + stackSeg);
        helper.assertTrue(stackSeg.get("text").getAsString().equals(" | 3▤ +2"),
                "第 3 段应为 \" | 3▤ +2\"，实际: " + stackSeg);
        helper.succeed();
    }

    /** 强制原料不被展开：string 设为强制原料后应原样保留 8，且不出现 white_wool。 */
    @GameTest(template = "empty")
    public static void forcedRawStopsRecursion(GameTestHelper helper) {
        // Replaces the forced-raw set with string alone. The finally block resets it to null, so
        // the shared static setting is back to its default for later tests even when an assertion
        // throws.
        Set<String> forced = new HashSet<>();
        forced.add("minecraft:string");
        RecipeUtils.setForcedRawForTest(forced);
        try {
            List<ClipboardEntry> entries = List.of(entry(new ItemStack(Items.STRING), 8));
            RecipeExpander.Result result = RecipeExpander.expand(entries, helper.getLevel());

            int string = count(result.rawMaterials(), new ItemStack(Items.STRING));
            // A zero wool count shows that string was not expanded into white wool.
            int wool = count(result.rawMaterials(), new ItemStack(Items.WHITE_WOOL));
            helper.assertTrue(string == 8, "强制原料 string 应保留 8，实际 " + string);
            helper.assertTrue(wool == 0, "强制原料 string 不应展开成羊毛");
        } finally {
            RecipeUtils.setForcedRawForTest(null);
        }
        helper.succeed();
    }

    /** stick 的首个候选配方不应含自身。 */
    @GameTest(template = "empty")
    public static void multiRecipeCandidates(GameTestHelper helper) {
        RegistryAccess regs = helper.getLevel().registryAccess();
        List<CraftingRecipe> recipes =
                RecipeUtils.getCraftingRecipes(helper.getLevel().getRecipeManager());
        List<CraftingRecipe> stickRecipes =
                RecipeUtils.findRecipes(recipes, new ItemStack(Items.STICK), regs);
        helper.assertTrue(!stickRecipes.isEmpty(), "stick 应有配方");
        // 首个配方的原料不应含自身
        boolean firstHasSelf = false;
        // Walks every alternative stack of every ingredient. A single stick anywhere in the first
        // candidate marks it as self-referencing.
        for (Ingredient ing : stickRecipes.get(0).getIngredients()) {
            for (ItemStack it : ing.getItems()) {
                if (ItemStack.isSameItemSameComponents(it, new ItemStack(Items.STICK))) firstHasSelf = true;
            }
        }
        helper.assertTrue(!firstHasSelf, "stick 首个候选不应含自身");
        helper.succeed();
    }

    /**
     * Create frogport 展开后应保留 slime_ball x1（slime_ball 为默认强制原料）。
     * 未安装 Create 物品时直接通过。
     */
    @GameTest(template = "empty")
    public static void frogportKeepsSlimeBall(GameTestHelper helper) {
        // 前置：默认配置把 slime_ball 设为强制原料
        boolean slimeRaw = RecipeUtils.isForcedRaw(new ItemStack(Items.SLIME_BALL));
        helper.assertTrue(slimeRaw, "默认配置应把 slime_ball 设为强制原料");

        // Looks the item up by id in the level's item registry. That registry falls back to air
        // for an unknown id, and null is checked too, so the test passes early when Create's
        // frogport is not registered.
        RegistryAccess regs = helper.getLevel().registryAccess();
        Item frogportItem =
                regs.registryOrThrow(Registries.ITEM)
                        .get(ResourceLocation.parse("create:package_frogport"));
        if (frogportItem == null || frogportItem == Items.AIR) {
            helper.succeed();
            return;
        }
        ItemStack frogport = new ItemStack(frogportItem);

        List<ClipboardEntry> entries = List.of(entry(frogport, 1));
        RecipeExpander.Result result = RecipeExpander.expand(entries, helper.getLevel());

        int slime = count(result.rawMaterials(), new ItemStack(Items.SLIME_BALL));
        // Logs the result size, the slime count and each material, so a failing run shows what the
        // expansion actually produced.
        CreateClipboardBox.LOGGER.info("[CFG] frogport expanded size={} slime={}",
                result.rawMaterials().size(), slime);
        for (Map.Entry<ItemStack, Integer> e : result.rawMaterials().entrySet()) {
            CreateClipboardBox.LOGGER.info("[CFG]   {} x{}", e.getKey().getItem(), e.getValue());
        }

        // Exactly one slime ball must remain, meaning the forced-raw slime ball stayed in the
        // result as itself instead of being broken down further.
        helper.assertTrue(slime == 1,
                "package_frogport 展开应保留 slime_ball x1，实际 " + slime);
        helper.succeed();
    }

    /** 创造模式原材料页的物品为根材料：展开 iron_ingot 应原样保留，
     *  不被分解成 iron_nugget / iron_block。 */
    @GameTest(template = "empty")
    public static void creativeIngredientIsRootNode(GameTestHelper helper) {
        // Builds the creative ingredient set from the level's registries first. isForcedRaw is
        // only asserted after this call.
        RecipeUtils.ensureCreativeIngredients(helper.getLevel().registryAccess());
        helper.assertTrue(RecipeUtils.isForcedRaw(new ItemStack(Items.IRON_INGOT)),
                "创造原材料页物品 iron_ingot 应被判定为根材料");

        List<ClipboardEntry> entries = List.of(entry(new ItemStack(Items.IRON_INGOT), 5));
        RecipeExpander.Result result = RecipeExpander.expand(entries, helper.getLevel());

        // Checks both directions: the ingot is kept at 5, and neither nuggets nor blocks appear in
        // the result.
        int iron = count(result.rawMaterials(), new ItemStack(Items.IRON_INGOT));
        int nugget = count(result.rawMaterials(), new ItemStack(Items.IRON_NUGGET));
        int block = count(result.rawMaterials(), new ItemStack(Items.IRON_BLOCK));
        helper.assertTrue(iron == 5, "iron_ingot 应作为根材料保留 5，实际 " + iron);
        helper.assertTrue(nugget == 0, "iron_ingot 不应被分解成 iron_nugget，实际 " + nugget);
        helper.assertTrue(block == 0, "iron_ingot 不应被分解成 iron_block，实际 " + block);
        helper.succeed();
    }

    /** 原材料页抽样：每个物品都应被判定为根材料，展开 4 个后原样保留 4 个。 */
    @GameTest(template = "empty")
    public static void creativeIngredientPageItemsAreRoots(GameTestHelper helper) {
        // Prepares the creative ingredient set once before the loop, so every sampled item is
        // checked against the same set.
        RecipeUtils.ensureCreativeIngredients(helper.getLevel().registryAccess());

        // 抽样：常见基础原料，逐个确认既是根材料、又确实因此原样保留。
        ItemStack[] pageItems = {
                new ItemStack(Items.STICK),
                new ItemStack(Items.QUARTZ),
                new ItemStack(Items.STRING),
                new ItemStack(Items.WHEAT),
                new ItemStack(Items.COAL),
                new ItemStack(Items.DIAMOND),
                new ItemStack(Items.REDSTONE),
                new ItemStack(Items.IRON_INGOT),
                new ItemStack(Items.GOLD_INGOT),
        };
        // Each sample is expanded separately from a fresh single-entry list, so the kept count of
        // 4 belongs to that item alone. The failure message also reports how many kinds appeared.
        for (ItemStack it : pageItems) {
            helper.assertTrue(RecipeUtils.isForcedRaw(it),
                    "创造原材料页物品 " + RecipeUtils.itemId(it.getItem()) + " 应被判定为根材料");
            List<ClipboardEntry> entries = List.of(entry(it, 4));
            RecipeExpander.Result result = RecipeExpander.expand(entries, helper.getLevel());
            int kept = count(result.rawMaterials(), it);
            helper.assertTrue(kept == 4,
                    RecipeUtils.itemId(it.getItem()) + " 应原样保留 4，实际 " + kept
                            + "（原料共 " + result.rawMaterials().size() + " 种）");
        }
        helper.succeed();
    }

    /** 木制品默认取材为橡木：箱子展开应为 oak_log x2，不出现任何非橡木木材。 */
    @GameTest(template = "empty")
    public static void chestDefaultsToOak(GameTestHelper helper) {
        List<ClipboardEntry> entries = List.of(entry(new ItemStack(Items.CHEST), 1));
        RecipeExpander.Result result = RecipeExpander.expand(entries, helper.getLevel());

        // A chest takes 8 planks, and at 4 planks per log that comes to 2 oak logs.
        int oakLog = count(result.rawMaterials(), new ItemStack(Items.OAK_LOG));
        helper.assertTrue(oakLog == 2, "箱子应展开为 oak_log x2，实际 " + oakLog
                + "（原料：" + describe(result) + "）");
        // Besides the log count, every material id in the chest's result is scanned for other wood
        // names.
        assertNoNonOakWood(helper, Items.CHEST, result);
        helper.succeed();
    }

    /** wooden_trapdoors 与 fence_gates 的 tag 首项都不是橡木，代表仍应取橡木品种，
     *  且代表不能是 tag 原顺序第一项（否则说明偏好逻辑没生效）。 */
    @GameTest(template = "empty")
    public static void acaciaFirstTagsStillPreferOak(GameTestHelper helper) {
        Ingredient trapdoors = Ingredient.of(ItemTags.WOODEN_TRAPDOORS);
        ItemStack[] options = trapdoors.getItems();
        // These preconditions require several options and a non-oak first option. Otherwise
        // choosing oak would prove nothing about the preference logic.
        helper.assertTrue(options.length > 1, "wooden_trapdoors tag 应有多个候选");
        helper.assertTrue(!options[0].is(Items.OAK_TRAPDOOR),
                "前提：wooden_trapdoors 首项应不是橡木（实际 " + options[0].getItem() + "）");

        ItemStack rep = RecipeUtils.representative(trapdoors);
        helper.assertTrue(rep.is(Items.OAK_TRAPDOOR),
                "wooden_trapdoors 的代表应是橡木活板门（默认橡木），实际 " + rep.getItem());
        // This rules out the representative simply being the tag's first item, which would mean
        // the preference was never applied.
        helper.assertTrue(!ItemStack.isSameItemSameComponents(rep, options[0]),
                "代表不应等于 tag 原顺序第一项，否则偏好逻辑未生效");

        // fence_gates 同样应越过首项取橡木。
        Ingredient gates = Ingredient.of(ItemTags.FENCE_GATES);
        // For fence gates only the first option is checked before the representative is taken; no
        // length check is made.
        ItemStack[] gateOptions = gates.getItems();
        helper.assertTrue(!gateOptions[0].is(Items.OAK_FENCE_GATE),
                "前提：fence_gates 首项应不是橡木（实际 " + gateOptions[0].getItem() + "）");
        ItemStack gateRep = RecipeUtils.representative(gates);
        helper.assertTrue(gateRep.is(Items.OAK_FENCE_GATE),
                "fence_gates 的代表应是橡木栅栏门，实际 " + gateRep.getItem());
        helper.succeed();
    }

    /** 断言展开结果里不含任何非橡木的木材物品（名含 acacia/dark_oak/spruce/birch/jungle/mangrove/cherry/bamboo 或 crimson/warped 即判定非橡木）。 */
    private static void assertNoNonOakWood(GameTestHelper helper, Item product,
                                           RecipeExpander.Result result) {
        // Every material's registry id is tested by substring, and the first one containing a
        // listed wood name fails through assertTrue. The message names the product and the full
        // result. String.valueOf turns a null key into the text "null" rather than throwing.
        for (Map.Entry<ItemStack, Integer> e : result.rawMaterials().entrySet()) {
            String id = String.valueOf(BuiltInRegistries.ITEM.getKey(e.getKey().getItem()));
            helper.assertTrue(!id.contains("acacia") && !id.contains("dark_oak") && !id.contains("spruce")
                            && !id.contains("birch") && !id.contains("jungle") && !id.contains("mangrove")
                            && !id.contains("cherry") && !id.contains("bamboo") && !id.contains("crimson")
                            && !id.contains("warped"),
                    "木制品默认应取橡木，但 " + product + " 展开出现非橡木木材："
                            + id + "（" + describe(result) + "）");
        }
    }

    /** 横向：多种木制品各自展开也全走橡木，不出现其他木种。 */
    @GameTest(template = "empty")
    public static void woodenRecipesAllPreferOak(GameTestHelper helper) {
        Item[] wooden = {
                Items.BARREL, // 木桶
                Items.STICK, // 木棍：木板
                Items.OAK_FENCE_GATE, // 栅栏门：木棍+木板
                Items.OAK_TRAPDOOR, // 活板门：木板
                Items.CHEST, // 箱子：木板
        };
        // Each product is expanded on its own, so any non-oak material can be traced to the
        // product named in the failure message.
        for (Item item : wooden) {
            List<ClipboardEntry> entries = List.of(entry(new ItemStack(item), 1));
            RecipeExpander.Result result = RecipeExpander.expand(entries, helper.getLevel());
            assertNoNonOakWood(helper, item, result);
        }
        helper.succeed();
    }

    /** 偏好可配置：把偏好项设为白桦（"minecraft:birch*"）后，同一箱子展开应走白桦而非默认橡木。 */
    @GameTest(template = "empty")
    public static void preferredVariantIsConfigurable(GameTestHelper helper) {
        // The preferred-item list is replaced by the birch pattern alone. The finally block
        // restores the defaults even if an assertion fails.
        RecipeUtils.setPreferredItemsForTest(List.of("minecraft:birch*"));
        try {
            List<ClipboardEntry> entries = List.of(entry(new ItemStack(Items.CHEST), 1));
            RecipeExpander.Result result = RecipeExpander.expand(entries, helper.getLevel());

            // Eight planks again need 2 logs, now birch. Oak logs must drop to 0, showing that the
            // birch pattern, not the default, decided the choice.
            int birchLog = count(result.rawMaterials(), new ItemStack(Items.BIRCH_LOG));
            int oakLog = count(result.rawMaterials(), new ItemStack(Items.OAK_LOG));
            helper.assertTrue(birchLog == 2, "偏好设为白桦后箱子应展开为 birch_log x2，实际 " + birchLog
                    + "（" + describe(result) + "）");
            helper.assertTrue(oakLog == 0, "偏好设为白桦后不应再出现 oak_log，实际 " + oakLog
                    + "（" + describe(result) + "）");
        } finally {
            RecipeUtils.setPreferredItemsForTest(null);
        }
        helper.succeed();
    }

    /** 配置无匹配时安全降级：偏好指向不存在的物品时，代表退回 tag 原顺序第一个候选，不出空。 */
    @GameTest(template = "empty")
    public static void unmatchedPreferenceFallsBackSafely(GameTestHelper helper) {
        // This pattern matches no registered item, so no option can be preferred.
        RecipeUtils.setPreferredItemsForTest(List.of("create:definitely_not_a_real_item*"));
        try {
            ItemStack[] options = Ingredient.of(ItemTags.PLANKS).getItems();
            helper.assertTrue(options.length > 1, "planks tag 应有多个候选");

            ItemStack rep = RecipeUtils.representative(Ingredient.of(ItemTags.PLANKS));
            // The fallback must be non-empty and equal to options[0], which is read from the same
            // planks tag in its original order.
            helper.assertTrue(!rep.isEmpty(), "无匹配偏好时应退回第一个候选，而不是空");
            helper.assertTrue(ItemStack.isSameItemSameComponents(rep, options[0]),
                    "无匹配偏好时应退回原顺序第一个");
        } finally {
            RecipeUtils.setPreferredItemsForTest(null);
        }
        helper.succeed();
    }

    /** 匹配器语义：* 匹配任意字符串，无 * 时精确匹配，null 不命中。
     *  "*oak*" 会命中 dark_oak，故木制品默认值写成 "minecraft:oak*"。 */
    @GameTest(template = "empty")
    public static void globMatchingSemantics(GameTestHelper helper) {
        helper.assertTrue(RecipeUtils.matchesGlob("minecraft:oak*", "minecraft:oak_log"), "oak* 应命中 oak_log");
        helper.assertTrue(RecipeUtils.matchesGlob("minecraft:oak*", "minecraft:oak_planks"), "oak* 应命中 oak_planks");
        helper.assertTrue(RecipeUtils.matchesGlob("minecraft:*_planks", "minecraft:oak_planks"), "*_planks 应命中 oak_planks");
        helper.assertTrue(!RecipeUtils.matchesGlob("minecraft:*_planks", "minecraft:oak_log"), "*_planks 不应命中 oak_log");
        // 中缀通配：末段必须与 id 结尾对齐才命中。
        helper.assertTrue(RecipeUtils.matchesGlob("minecraft:oak*og", "minecraft:oak_log"), "中缀通配 oak*og 应命中 oak_log");
        // The prefix "minecraft:oak" matches, but the trailing "l" does not line up with the end
        // of "minecraft:oak_log", so the match must fail.
        helper.assertTrue(!RecipeUtils.matchesGlob("minecraft:oak*l", "minecraft:oak_log"), "末段未锚定结尾时不应命中");
        helper.assertTrue(RecipeUtils.matchesGlob("minecraft:oak_log", "minecraft:oak_log"), "无 * 时应精确命中");
        helper.assertTrue(!RecipeUtils.matchesGlob("minecraft:oak_log", "minecraft:oak_planks"), "无 * 时不应命中别的物品");
        // A leading and a trailing * let "oak" match anywhere in the id, including inside
        // "dark_oak".
        helper.assertTrue(RecipeUtils.matchesGlob("*oak*", "minecraft:dark_oak_log"),
                "前提：*oak* 确实会命中 dark_oak（故默认值必须写成 oak* 而非 *oak*）");
        // With the prefix anchored at "minecraft:oak", the id "minecraft:dark_oak_log" diverges at
        // "dark" and must not match.
        helper.assertTrue(!RecipeUtils.matchesGlob("minecraft:oak*", "minecraft:dark_oak_log"), "oak* 不应命中 dark_oak_log");
        helper.assertTrue(RecipeUtils.matchesGlob("*", "minecraft:anything"), "* 应命中任意 id");
        // A null pattern and a null id must each give false.
        helper.assertTrue(!RecipeUtils.matchesGlob(null, "minecraft:oak_log"), "null 模式不应命中");
        helper.assertTrue(!RecipeUtils.matchesGlob("minecraft:oak*", null), "null id 不应命中");
        helper.succeed();
    }

    /** 偏好优先级：logs tag 首项不是橡木原木，默认偏好应让代表取橡木原木，而不是退回首个候选。 */
    @GameTest(template = "empty")
    public static void preferredItemsBeatsDarkOakFirstTag(GameTestHelper helper) {
        Ingredient logs = Ingredient.of(ItemTags.LOGS);
        ItemStack[] options = logs.getItems();
        helper.assertTrue(options.length > 1, "logs tag 应有多个候选");
        // This precondition keeps the test meaningful: if oak logs came first in the tag, the
        // plain fallback would already choose oak.
        helper.assertTrue(!options[0].is(Items.OAK_LOG),
                "前提：logs tag 首项应不是橡木原木（实际 " + options[0].getItem() + "）");

        ItemStack rep = RecipeUtils.representative(logs);
        helper.assertTrue(rep.is(Items.OAK_LOG),
                "logs 的代表应是橡木原木（默认同类优先项 oak*），实际 " + rep.getItem());
        // The representative differs from options[0], so the default oak* preference overrode the
        // tag order rather than happening to agree with it.
        helper.assertTrue(!ItemStack.isSameItemSameComponents(rep, options[0]),
                "代表不应等于 tag 原顺序第一项（" + options[0].getItem() + "），否则优先项未生效");
        helper.succeed();
    }

    /** 全木系：偏好设为 "minecraft:birch*" 后，活板门与栅栏门都应落到各自的白桦品种——
     *  验证偏好跨类型生效，而非箱子特例。 */
    @GameTest(template = "empty")
    public static void globPreferenceCoversWholeWoodFamily(GameTestHelper helper) {
        RecipeUtils.setPreferredItemsForTest(List.of("minecraft:birch*"));
        try {
            Ingredient trapdoors = Ingredient.of(ItemTags.WOODEN_TRAPDOORS);
            // The precondition is checked per tag, so each birch match must come from the glob
            // rather than from tag order.
            helper.assertTrue(!trapdoors.getItems()[0].is(Items.BIRCH_TRAPDOOR),
                    "前提：wooden_trapdoors 首项应不是白桦活板门");
            ItemStack rep = RecipeUtils.representative(trapdoors);
            helper.assertTrue(rep.is(Items.BIRCH_TRAPDOOR),
                    "birch* 应命中白桦活板门，实际 " + rep.getItem());

            Ingredient gates = Ingredient.of(ItemTags.FENCE_GATES);
            helper.assertTrue(!gates.getItems()[0].is(Items.BIRCH_FENCE_GATE),
                    "前提：fence_gates 首项应不是白桦栅栏门");
            ItemStack gateRep = RecipeUtils.representative(gates);
            helper.assertTrue(gateRep.is(Items.BIRCH_FENCE_GATE),
                    "birch* 应命中白桦栅栏门，实际 " + gateRep.getItem());
        } finally {
            RecipeUtils.setPreferredItemsForTest(null);
        }
        helper.succeed();
    }

    /** 非木类种类也吃偏好：设 "minecraft:red_wool" 后，wool tag 的代表应换成红色羊毛。 */
    @GameTest(template = "empty")
    public static void globPreferenceWorksForNonWoodCategories(GameTestHelper helper) {
        // An exact id with no * is the only preferred entry, so it has to act as an exact match.
        RecipeUtils.setPreferredItemsForTest(List.of("minecraft:red_wool"));
        try {
            Ingredient wools = Ingredient.of(ItemTags.WOOL);
            ItemStack[] options = wools.getItems();
            helper.assertTrue(options.length > 1, "wool tag 应有多个候选");
            helper.assertTrue(!options[0].is(Items.RED_WOOL),
                    "前提：wool tag 首项应不是红色羊毛（实际 " + options[0].getItem() + "）");

            // With red_wool preferred, the representative must switch away from the tag's first
            // option to red wool.
            ItemStack rep = RecipeUtils.representative(wools);
            helper.assertTrue(rep.is(Items.RED_WOOL),
                    "优先项设为 red_wool 后羊毛代表应是红色羊毛，实际 " + rep.getItem());
            helper.assertTrue(!ItemStack.isSameItemSameComponents(rep, options[0]),
                    "代表不应等于 tag 原顺序第一项，否则优先项未生效");
        } finally {
            RecipeUtils.setPreferredItemsForTest(null);
        }
        helper.succeed();
    }

    /** 多优先项顺序决胜：同一木板 tag 在前放 oak* 后放 birch* 时取橡木，反之取白桦——次序即优先级。 */
    @GameTest(template = "empty")
    public static void preferenceListOrderDeterminesPriority(GameTestHelper helper) {
        // The same planks ingredient is reused under both preference orders, so the order of the
        // list is the only thing that changes.
        Ingredient planks = Ingredient.of(ItemTags.PLANKS);

        // Both patterns match some planks, so the earlier entry in the list must win and pick oak.
        RecipeUtils.setPreferredItemsForTest(List.of("minecraft:oak*", "minecraft:birch*"));
        try {
            helper.assertTrue(RecipeUtils.representative(planks).is(Items.OAK_PLANKS),
                    "oak* 在前时应选橡木木板，实际 " + RecipeUtils.representative(planks).getItem());
        } finally {
            // The list is reset between the two runs so that each one starts from the defaults.
            RecipeUtils.setPreferredItemsForTest(null);
        }

        // With the order reversed, birch now comes first and must be the one chosen.
        RecipeUtils.setPreferredItemsForTest(List.of("minecraft:birch*", "minecraft:oak*"));
        try {
            helper.assertTrue(RecipeUtils.representative(planks).is(Items.BIRCH_PLANKS),
                    "birch* 在前时应选白桦木板，实际 " + RecipeUtils.representative(planks).getItem());
        } finally {
            RecipeUtils.setPreferredItemsForTest(null);
        }
        helper.succeed();
    }

    /** 未命中优先项退回原顺序：默认偏好未覆盖的 wool tag，代表应取 tag 原顺序第一项。 */
    @GameTest(template = "empty")
    public static void unmatchedCategoriesKeepVanillaOrder(GameTestHelper helper) {
        Ingredient wools = Ingredient.of(ItemTags.WOOL);
        ItemStack[] options = wools.getItems();
        helper.assertTrue(options.length > 1, "wool tag 应有多个候选");

        // This depends on the default preferences matching no wool item. The result must then be
        // exactly the first option in the original order.
        ItemStack rep = RecipeUtils.representative(wools);
        helper.assertTrue(ItemStack.isSameItemSameComponents(rep, options[0]),
                "未命中优先项时应保持原版顺序第一项（" + options[0].getItem() + "），实际 " + rep.getItem());
        helper.succeed();
    }

    /** 展开结果紧凑描述，便于失败时定位落到了哪些原料。 */
    private static String describe(RecipeExpander.Result result) {
        // Formats each material as registry id, 'x' and count, followed by a space. For example,
        // oak log with 2 gives "minecraft:oak_logx2 ". trim drops the final space, and an empty
        // result yields an empty string.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<ItemStack, Integer> e : result.rawMaterials().entrySet()) {
            sb.append(BuiltInRegistries.ITEM.getKey(e.getKey().getItem())).append('x').append(e.getValue()).append(' ');
        }
        return sb.toString().trim();
    }
}
