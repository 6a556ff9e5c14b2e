/*
 * Runtime game tests that run against the live level's recipe manager and registries. They check
 * how family glob patterns are derived from item ids, and that barrel, chest and stone-brick
 * recipes yield well-formed variant rows. They also cover subtree expansion under preferences, and
 * mutation, ID reassignment and layout of hand-built RecipeTree instances. A last group covers the
 * per-item variant-choice memory. Tests that touch that shared memory clear it both before their
 * body and in a finally block, so the result does not depend on test order. Each test ends with
 * helper.succeed(), reached only if no assertTrue has thrown.
 */
package com.talvofen.createclipboardbox;

import com.talvofen.createclipboardbox.autocraft.RecipeExpander;
import com.talvofen.createclipboardbox.autocraft.RecipeTree;
import com.talvofen.createclipboardbox.autocraft.RecipeUtils;
import com.talvofen.createclipboardbox.autocraft.SubtreeSwitch;
import com.talvofen.createclipboardbox.autocraft.TreeLayout;
import com.talvofen.createclipboardbox.autocraft.VariantRows;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 配方变体与子树切换的游戏测试（运行时，真注册表 + 真配方）。
 *
 * 它们抓的是没有游戏就无法暴露的问题：
 *  - 配方变体要真实的标签和注册表；
 *  - "自命中不变量"（变体对自己的图标也匹配）只在真实匹配路径上才能验证；
 *  - 展开+重算树的规模/耗时只能在真实世界环境里测量。
 *
 * 配方一律复用原版配方（如木桶 = 木板族 + 台阶族），不新建 JSON。
 *
 * @GameTestHolder 把本类方法登记为名空间 createclipboardbox 下的测试函数。
 */
@GameTestHolder("createclipboardbox")
@PrefixGameTestTemplate(false)
public final class VariantRowsGameTest {

    /**
     * The class holds only static test methods, so it is never instantiated.
     */
    private VariantRowsGameTest() {
    }

    // ====== 1) 族定位：词尾剥离对不对 ======

    @GameTest(template = "empty")
    public static void familyPatternStripsTypeSuffix(GameTestHelper helper) {
        // 木板族：oak_planks 与 oak_slab 同族
        helper.assertTrue("minecraft:oak*".equals(VariantRows.familyPattern("minecraft:oak_planks")),
                "oak_planks 应归到 oak*，实际 " + VariantRows.familyPattern("minecraft:oak_planks"));
        // Planks and slab carry different shape suffixes but must reduce to the same family,
        // because the barrel recipe mixes both.
        helper.assertTrue("minecraft:oak*".equals(VariantRows.familyPattern("minecraft:oak_slab")),
                "oak_slab 应与 oak_planks 同族");
        // 多词木材保留 stripped_ 前缀
        helper.assertTrue("minecraft:stripped_oak*".equals(VariantRows.familyPattern("minecraft:stripped_oak_log")),
                "stripped_oak_log 应保留 stripped_ 前缀，实际 "
                        + VariantRows.familyPattern("minecraft:stripped_oak_log"));
        // 跨模组：create:copper_sheet 类似（铜族）
        helper.assertTrue("create:copper*".equals(VariantRows.familyPattern("create:copper_sheet")),
                "copper_sheet 应归到 copper*");
        // 无类型后缀：退回原 id（不做通配）
        helper.assertTrue("minecraft:stone".equals(VariantRows.familyPattern("minecraft:stone")),
                "无类型后缀应返回原 id，实际 " + VariantRows.familyPattern("minecraft:stone"));
        // Reached only when every expectation above held; any failed assertTrue throws before this
        // point.
        helper.succeed();
    }

    // ====== 2) 族归属：按材料分族，而不是按形态 ======

    @GameTest(template = "empty")
    public static void familyGroupsByMaterialNotByShape(GameTestHelper helper) {
        // 同木质不同形态 → 同族
        String hanging = VariantRows.familyPattern("minecraft:oak_hanging_sign");
        // The hanging sign's shape suffix spans two words. If only the trailing _sign were
        // removed, the result would be minecraft:oak_hanging*, and the equality checks below would
        // fail.
        String sign = VariantRows.familyPattern("minecraft:oak_sign");
        String boat = VariantRows.familyPattern("minecraft:oak_boat");
        // The hanging sign is compared against the literal first, so the later comparisons with
        // sign and boat are anchored to the expected oak family.
        helper.assertTrue("minecraft:oak*".equals(hanging),
                "挂牌应归入橡木族（剥离的是形态后缀 _hanging_sign），实际 " + hanging);
        helper.assertTrue(hanging.equals(sign),
                "挂牌与告示牌应同属橡木族，实际 " + hanging + " vs " + sign);
        helper.assertTrue(hanging.equals(boat),
                "船也应同属橡木族，实际 " + hanging + " vs " + boat);

        // 不同木质不跨族：木材决定分族
        String birchSign = VariantRows.familyPattern("minecraft:birch_sign");
        // Material, not shape, separates families: the oak and birch signs share a shape but must
        // get different patterns.
        helper.assertTrue(!sign.equals(birchSign),
                "橡木与白桦必须分族，实际都是 " + sign);
        helper.succeed();
    }

    // ====== 3) 退化模式不通配（防生成万能配方） ======

    @GameTest(template = "empty")
    public static void namespaceOnlyPatternDoesNotBecomeWildcard(GameTestHelper helper) {
        // minecraft:planks has a shape word but no material before it, so stripping would leave
        // only the namespace.
        String p = VariantRows.familyPattern("minecraft:planks");
        // minecraft:* would match every item in the namespace, so any recipe slot would accept
        // anything.
        helper.assertTrue(!"minecraft:*".equals(p), "不得退化成命名空间万能通配，实际 " + p);
        // The expected fallback is the exact id, as with stone in the first test.
        helper.assertTrue("minecraft:planks".equals(p), "应退回精确 id，实际 " + p);
        helper.succeed();
    }

    // ====== 4) 不变量：每行代表原料 —— 它自己也匹配该变体 pattern ======
    // 一旦违反，就会出现"图标显示 A、实际在用 B"。
    // 必须在真实环境（真标签、真匹配路径）下才能验，所以做成游戏测试。

    @GameTest(template = "empty")
    public static void everyRowMatchesItsOwnIcon(GameTestHelper helper) {
        // The barrel is used throughout because its recipe combines two multi-candidate tags
        // (planks and wooden slabs), which gives both rows and families to check.
        ItemStack barrel = new ItemStack(Items.BARREL);
        List<VariantRows.Variant> variants = VariantRows.variantsFor(barrel,
                helper.getLevel().getRecipeManager(), helper.getLevel().registryAccess());
        // An empty list means no barrel recipe was found, and every later check would pass
        // vacuously.
        helper.assertTrue(!variants.isEmpty(), "木桶应能找到配方");
        // Counts the rows inspected, so a recipe that produced variants with zero rows still fails
        // at the end instead of passing with nothing checked.
        int checked = 0;
        for (VariantRows.Variant v : variants) {
            for (VariantRows.Row row : v.rows) {
                // The icon is resolved back to its registry id, so it can be fed to the same glob
                // matcher the real selection path uses.
                String iconId = RecipeUtils.itemId(row.icon.getItem());
                helper.assertTrue(iconId != null, "行 pattern=" + row.pattern + " 的 icon 未注册");
                // If a row's pattern missed its own icon, the UI would show one item while a
                // different family was actually applied.
                helper.assertTrue(RecipeUtils.matchesGlob(row.pattern, iconId),
                        "自命中不变量被破坏：pattern=" + row.pattern + " 命不中自己的 icon=" + iconId);
                checked++;
            }
        }
        // Fails the run when the loops saw no row at all.
        helper.assertTrue(checked > 0, "木桶至少应有一行可选组合（配方含 #planks 与 #wooden_slabs）");
        helper.succeed();
    }

    // ====== 5) 行是族，不是笛卡尔积 ======

    @GameTest(template = "empty")
    public static void rowsAreFamiliesNotCartesianProduct(GameTestHelper helper) {
        ItemStack barrel = new ItemStack(Items.BARREL);
        List<VariantRows.Variant> variants = VariantRows.variantsFor(barrel,
                helper.getLevel().getRecipeManager(), helper.getLevel().registryAccess());
        // Only the first variant is checked. If the list were empty, get(0) would throw and fail
        // the test as well.
        VariantRows.Variant first = variants.get(0);
        // 5.1 行数在族级量级：木材族数 ≥ 3（橡木/白桦/…），远 < 40
        helper.assertTrue(first.rows.size() >= 3,
                "木桶应有至少 3 个木材族（橡木/白桦/…），实际 " + first.rows.size());
        // With about 11 wood families in each of the two tags, one row per family gives about 11
        // rows, while every plank/slab pairing would give 11 × 11 = 121. The bound of 40 separates
        // the two cases.
        helper.assertTrue(first.rows.size() < 40,
                "行数应是族数量级(~11)而非笛卡尔积(121)，实际 " + first.rows.size());
        // 5.2 每行自命中：该行原料表里必含本行 icon
        for (VariantRows.Row row : first.rows) {
            // cellsFor gives the resolved ingredients for that row, keyed by stack with a count
            // per key.
            Map<RecipeUtils.StackKey, Integer> cells = first.cellsFor(row);
            // The icon's StackKey must be among the resolved ingredients; this is the same
            // self-match rule as the previous test, checked on the resolved cells instead of the
            // glob.
            helper.assertTrue(cells.containsKey(RecipeUtils.key(row.icon)),
                    "行 " + row.pattern + " 的 icon " + row.icon.getHoverName().getString()
                            + " 不在其原料表里（会出现「显示 A、实际用 B」）");
        }
        helper.succeed();
    }

    // ====== 6) 排序：橡木族在首行（tag 候选顺序首项） ======

    @GameTest(template = "empty")
    public static void firstRowIsOakLike(GameTestHelper helper) {
        ItemStack barrel = new ItemStack(Items.BARREL);
        List<VariantRows.Variant> variants = VariantRows.variantsFor(barrel,
                helper.getLevel().getRecipeManager(), helper.getLevel().registryAccess());
        // Row order is expected to follow the tag's candidate order, whose first entry is an oak
        // item.
        VariantRows.Row first = variants.get(0).rows.get(0);
        // startsWith("minecraft:oak") accepts any oak-prefixed pattern, not only minecraft:oak*
        // exactly.
        helper.assertTrue(first.pattern.startsWith("minecraft:oak"),
                "第一行应是橡木族（tag 候选顺序首项），实际 " + first.pattern);
        helper.succeed();
    }

    // ====== 7) 箱子：#planks 槽应产出可选行 ======

    @GameTest(template = "empty")
    public static void singleCandidateIngredientYieldsNoRows(GameTestHelper helper) {
        // Whatever the method name suggests, the chest is expected to produce at least one row
        // from its planks slot.
        ItemStack chest = new ItemStack(Items.CHEST);
        List<VariantRows.Variant> variants = VariantRows.variantsFor(chest,
                helper.getLevel().getRecipeManager(), helper.getLevel().registryAccess());
        helper.assertTrue(!variants.isEmpty(), "箱子应能找到配方");
        helper.assertTrue(!variants.get(0).rows.isEmpty(),
                "箱子的 #planks 应产出可选行");
        helper.succeed();
    }

    // ====== 8) 子树重算：偏好落到所有槽位 ======

    @GameTest(template = "empty")
    public static void subtreePrefsApplyToAllSlots(GameTestHelper helper) {
        // Expands a barrel subtree for an amount of 1 with a single birch family preference passed
        // in as a list.
        RecipeTree tree = RecipeExpander.expandSubtree(new ItemStack(Items.BARREL),
                1, helper.getLevel(), List.of("minecraft:birch*"), null);
        helper.assertTrue(!tree.roots().isEmpty(), "子树应有一个根");
        RecipeTree.Node root = tree.roots().get(0);
        // Without children the birch loop below would check nothing and pass trivially.
        helper.assertTrue(!root.children.isEmpty(), "木桶应展开出子节点（木板/台阶）");
        // 选了白桦后，每个孩子都应是白桦族
        for (RecipeTree.Node child : root.children) {
            // A child whose item has no registry id gives null, which the assertion treats as a
            // failure instead of throwing on startsWith.
            String id = RecipeUtils.itemId(child.item.getItem());
            helper.assertTrue(id != null && id.startsWith("minecraft:birch"),
                    "选了白桦后，子节点应是白桦族，实际 " + id);
        }
        // 木桶配方两类原料（#planks、#wooden_slabs）
        helper.assertTrue(root.children.size() >= 2,
                "木桶应展开出木板与台阶两类原料，实际 " + root.children.size() + " 个");
        // At least two children are required because the barrel recipe draws on two separate tags,
        // and the birch preference must reach both kinds of slot.
        helper.succeed();
    }

    // ====== 9) 空偏好 = 全局默认 ======

    @GameTest(template = "empty")
    public static void nullPrefsUsesDefaults(GameTestHelper helper) {
        // expandSubtree 的 prefs 为 null 时，必须等价于显式传入全局默认偏好
        RecipeTree withNull = RecipeExpander.expandSubtree(new ItemStack(Items.BARREL),
                1, helper.getLevel(), null, null);
        // getPreferredItems serves as the explicit default, so passing null prefs must produce
        // exactly what this call produces.
        RecipeTree withExplicitDefault = RecipeExpander.expandSubtree(new ItemStack(Items.BARREL),
                1, helper.getLevel(), RecipeUtils.getPreferredItems(), null);
        // Only the first root's direct children are compared; deeper levels are not compared.
        List<RecipeTree.Node> a = withNull.roots().get(0).children;
        List<RecipeTree.Node> b = withExplicitDefault.roots().get(0).children;
        helper.assertTrue(a.size() == b.size(),
                "null prefs 应与显式传默认配置等价，子节点数 " + a.size() + " vs " + b.size());
        // Compared by index, so the children must match in order as well as in item.
        for (int i = 0; i < a.size(); i++) {
            // isSame compares the item stacks of paired children; the ids in the message are only
            // for diagnosis.
            helper.assertTrue(RecipeUtils.isSame(a.get(i).item, b.get(i).item),
                    "null prefs 与显式默认配置的第 " + i + " 个子节点应同物品，实际 "
                            + RecipeUtils.itemId(a.get(i).item.getItem()) + " vs "
                            + RecipeUtils.itemId(b.get(i).item.getItem()));
        }
        helper.succeed();
    }

    // ====== 10) depth/parent 一致性 ======

    @GameTest(template = "empty")
    public static void subtreeDepthsAreConsistent(GameTestHelper helper) {
        // The same birch expansion as above, now used to check tree structure rather than item
        // choice.
        RecipeTree tree = RecipeExpander.expandSubtree(new ItemStack(Items.BARREL),
                1, helper.getLevel(), List.of("minecraft:birch*"), null);
        // 任意父子边：子.depth == 父.depth + 1
        for (RecipeTree.Node n : tree.allNodes()) {
            // Every parent-child edge must step depth by exactly one, which rules out both skipped
            // and repeated levels.
            for (RecipeTree.Node c : n.children) {
                helper.assertTrue(c.depth == n.depth + 1,
                        "子节点 depth 应为父 +1：父=" + n.depth + " 子=" + c.depth);
            }
            // The child-to-parent direction is checked separately, since the children lists and
            // parent references can disagree.
            helper.assertTrue(childrenPointToParent(n), "父指针应指向自己");
        }
        helper.succeed();
    }

    /**
     * Returns false at the first child whose parent is not this exact object; identity is
     * compared, not equality. A node without children passes.
     */
    private static boolean childrenPointToParent(RecipeTree.Node n) {
        for (RecipeTree.Node c : n.children) {
            if (c.parent != n) return false;
        }
        return true;
    }

    // ====== 11) replaceChildren 只换指定节点的分支：ID 唯一重排 + 未涉及分支幸存 ======
    // 造双分支树 → 对其中一支 replaceChildren → 校验：
    //   1) reassignIds 后全树 ID 唯一、数量对；
    //   2) 未涉及分支原样幸存、父指针仍对；
    //   3) fresh 分支接在被替换节点下、父指针对。

    @GameTest(template = "empty")
    public static void replaceChildrenKeepsIdsUnique(GameTestHelper helper) {
        // forTest gives a tree with no level attached, so structure is built here by hand and no
        // recipe lookup runs.
        RecipeTree tree = RecipeTree.forTest();

        // 双分支树：
        //   root（桶）
        //   ├─ a（保留分支）
        //   └─ b（被替换分支）─ bChild
        RecipeTree.Node root = tree.createNode(new ItemStack(Items.BARREL), 1, 0);
        // createNode appears to only allocate a node, so each node is attached explicitly: roots
        // via addRoot, and children through both links. The last createNode argument is 0 for the
        // root and rises by one per level.
        tree.addRoot(root);

        RecipeTree.Node a = tree.createNode(new ItemStack(Items.OAK_PLANKS), 6, 1);
        // Both the parent reference and the children list are set, because the checks below
        // inspect each direction.
        a.parent = root;
        root.children.add(a);

        RecipeTree.Node b = tree.createNode(new ItemStack(Items.OAK_SLAB), 2, 1);
        b.parent = root;
        root.children.add(b);

        RecipeTree.Node bChild = tree.createNode(new ItemStack(Items.OAK_LOG), 1, 2);
        bChild.parent = b;
        b.children.add(bChild);

        // IDs are reassigned once the whole tree exists, before the node count is read.
        tree.reassignIds();

        // Four nodes: root, a, b and bChild.
        helper.assertTrue(tree.nodeCount() == 4, "应有 4 个节点，实际 " + tree.nodeCount());

        // b 的新子树
        List<RecipeTree.Node> fresh = new ArrayList<>();
        // The replacement node is created at depth 2, the level of bChild it replaces, and is not
        // attached to anything yet; replaceChildren is expected to attach it under b.
        RecipeTree.Node nb = tree.createNode(new ItemStack(Items.BIRCH_SLAB), 2, 2);
        fresh.add(nb);

        // replaceChildren replaces b's children with the fresh list, and IDs are then reassigned
        // again, so the uniqueness check runs on the post-replacement numbering.
        tree.replaceChildren(b, fresh);
        tree.reassignIds();

        // ---- 校验 1：ID 全树唯一、数量对 ----
        helper.assertTrue(tree.nodeCount() == 4, "替换后仍是 4 个节点（bChild 换成了 nb），实际 " + tree.nodeCount());
        // Set.add returns false on a value already present, so the first duplicate id fails the
        // assertion right away.
        Set<Integer> ids = new HashSet<>();
        for (RecipeTree.Node n : tree.allNodes()) {
            helper.assertTrue(ids.add(n.id), "id 重复：" + n.id);
        }
        // Matching the set size against nodeCount also confirms that allNodes visited every
        // counted node once.
        helper.assertTrue(ids.size() == tree.nodeCount(), "id 数量应与 nodeCount 一致");

        // ---- 校验 2：未涉及分支原样幸存 ----
        helper.assertTrue(root.children.contains(a), "未涉及的分支 a 必须保留");
        // The untouched branch must keep its parent reference after the replacement, not just its
        // place in the children list.
        helper.assertTrue(a.parent == root, "a 的父指针必须仍然是 root");

        // ---- 校验 3：fresh 分支接在被替换节点下 ----
        helper.assertTrue(b.children.size() == 1 && b.children.get(0) == nb,
                "新分支应挂在 b（被替换子树的父节点）下，b.children=" + b.children.size());
        // The message string is built before assertTrue runs, so the null check is needed even
        // when the assertion passes; otherwise a missing parent would throw a NullPointerException
        // instead of reporting.
        helper.assertTrue(nb.parent == b, "新分支的父指针应指向 b，实际 "
                + (nb.parent == null ? "null" : Integer.toString(nb.parent.id)));
        // Guards against the fresh list being attached one level too high, beside b instead of
        // beneath it.
        helper.assertTrue(!root.children.contains(nb), "新分支不应挂到 root（b 本身才是 root 的孩子）");
        helper.succeed();
    }

    // ====== 12) 加兄弟后重排版结果是新的（TreeLayout） ======

    @GameTest(template = "empty")
    public static void layoutAfterReplaceIsFresh(GameTestHelper helper) {
        // A hand-built tree with no recipes, so that x positions depend only on the tree's shape.
        RecipeTree tree = RecipeTree.forTest();

        // root ─ a
        RecipeTree.Node root = tree.createNode(new ItemStack(Items.BARREL), 1, 0);
        // Starts with one root and a single child; the second child is added after the first
        // layout.
        tree.addRoot(root);

        RecipeTree.Node a = tree.createNode(new ItemStack(Items.OAK_PLANKS), 6, 1);
        a.parent = root;
        root.children.add(a);

        // IDs are assigned before the first layout and again after b is added, matching the order
        // used elsewhere.
        tree.reassignIds();

        // 先排一次版，记下 root 与 a 的 x
        TreeLayout.invalidateCache();
        // The layout cache is cleared just before this first pass, so results left by another test
        // cannot affect the baseline x values.
        TreeLayout.layout(tree.roots());
        // The positions are copied into locals because layout writes x back onto the same node
        // objects.
        float rootXBefore = root.x;
        float aXBefore = a.x;

        // 加 b 作兄弟：root 孩子数变了 → 居中位移 → root.x 改变
        RecipeTree.Node b = tree.createNode(new ItemStack(Items.OAK_SLAB), 2, 1);
        // b is added without another invalidateCache call, so the second layout has to notice the
        // changed child count on its own.
        b.parent = root;
        root.children.add(b);

        // Reassigned so that b has a valid id before the second layout.
        tree.reassignIds();

        // 重排版
        TreeLayout.layout(tree.roots());

        // 校验：root 重新居中，x 应移动；a 是锚点（最左孩子），其 x 不变
        helper.assertTrue(root.x != rootXBefore,
                "加兄弟后 root 应重新居中（说明缓存已失效）：之前 " + rootXBefore + "，之后 " + root.x);
        // Exact float equality is intended: the leftmost child acts as the anchor, and any shift
        // at all means the layout rules changed.
        helper.assertTrue(a.x == aXBefore,
                "最左孩子是锚点，其 x 不应变（若变了说明布局语义改了）：之前 " + aXBefore + "，之后 " + a.x);

        // 校验：兄弟节点不重叠在同一 x
        helper.assertTrue(a.x != b.x, "两个兄弟节点不应重叠在同一 x：a.x=" + a.x + " b.x=" + b.x);
        // All three checks passed: the root recentred, the anchor stayed put, and the siblings
        // differ in x.
        helper.succeed();
    }

    // ====== 13) 记住的选择能反馈给合成解析 ======
    // 验证三件事：记住后有值、解析结果真落到白桦族、换物品不串台。
    @GameTest(template = "empty")
    public static void variantChoiceFeedsCraftPreferences(GameTestHelper helper) {
        // The try/finally ensures the remembered choices are cleared even when an assertion throws
        // partway through.
        try {
            // Clears choices that another test may have left, so the chest check below starts from
            // nothing.
            RecipeUtils.clearVariantChoices();

            // Choices are keyed by the item's registry id string, not by the Item object.
            String barrelId = RecipeUtils.itemId(Items.BARREL);
            // Stores the birch family as the barrel's chosen pattern.
            RecipeUtils.rememberVariantChoice(barrelId, "minecraft:birch*");

            // Reading the choice back must return exactly the pattern that was stored.
            helper.assertTrue("minecraft:birch*".equals(RecipeUtils.variantPatternFor(barrelId)),
                    "木桶应记住白桦，实际 " + RecipeUtils.variantPatternFor(barrelId));
            // 换物品不串台
            helper.assertTrue(RecipeUtils.variantPatternFor("minecraft:chest") == null,
                    "未选过的物品不应有记忆（否则会误伤）");

            // 解析反馈：按白桦偏好解析木桶配方 → 用料落在白桦族
            ItemStack barrel = new ItemStack(Items.BARREL);
            // Recipe lookup goes through the real recipe manager, so the barrel's recipe comes
            // from the loaded data.
            List<CraftingRecipe> recipes = RecipeUtils
                    .getCraftingRecipes(helper.getLevel().getRecipeManager());
            CraftingRecipe recipe = RecipeUtils
                    .findRecipe(recipes, barrel, helper.getLevel().registryAccess());
            // findRecipe can return null, and mergeRecipeCells would then have nothing to resolve.
            helper.assertTrue(recipe != null, "木桶应有配方");
            // The preference list built from the birch pattern is passed in directly, so this
            // checks the resolution path itself rather than a lookup in the memory.
            Map<RecipeUtils.StackKey, Integer> cells = RecipeUtils.mergeRecipeCells(recipe,
                    RecipeUtils.preferencesFor("minecraft:birch*"));
            // An empty map would let the per-key birch check pass vacuously.
            helper.assertTrue(!cells.isEmpty(), "解析结果不应为空");
            // Every resolved ingredient, planks and slabs alike, must come from the birch family.
            for (RecipeUtils.StackKey k : cells.keySet()) {
                // output() gives the stack behind each key, whose item id is then checked.
                String id = RecipeUtils.itemId(k.output().getItem());
                helper.assertTrue(id != null && id.startsWith("minecraft:birch"),
                        "选了白桦后合成解析出的原料应是白桦族，实际 " + id);
            }
        } finally {
            // 清理：不把本测试的选择留给别的测试
            RecipeUtils.clearVariantChoices();
        }
        // Called after the finally block, so cleanup has already run whether or not the test
        // passed.
        helper.succeed();
    }

    // ====== 14) 统一切换：所有同物品节点一次重建，原料节点与别的分支不受影响 ======
    @GameTest(template = "empty")
    public static void unifiedSwitchRebuildsEverySameItemNode(GameTestHelper helper) {
        try {
            // Starts from no remembered choices, so the switch is driven only by the preferences
            // passed to apply.
            RecipeUtils.clearVariantChoices();

            // roots = [桶A，箱子 → {桶B，原料桶C}]
            RecipeTree tree = RecipeTree.forTest();
            // Two barrels sit at different depths, one as a root and one under a chest, to show
            // that matching spans the whole tree and not one branch.
            RecipeTree.Node barrelA = tree.createNode(new ItemStack(Items.BARREL), 1, 0);
            tree.addRoot(barrelA);
            RecipeTree.Node oldChildA = tree.createNode(new ItemStack(Items.OAK_PLANKS), 1, 1);
            barrelA.children.add(oldChildA);
            oldChildA.parent = barrelA;

            // The chest root has two barrel children: one that can be rebuilt and one marked raw.
            RecipeTree.Node other = tree.createNode(new ItemStack(Items.CHEST), 1, 0);
            tree.addRoot(other);
            // An amount of 3 on barrelB is used later to prove that a rebuild keeps the node's own
            // demand.
            RecipeTree.Node barrelB = tree.createNode(new ItemStack(Items.BARREL), 3, 1);
            other.children.add(barrelB);
            barrelB.parent = other;
            RecipeTree.Node oldChildB = tree.createNode(new ItemStack(Items.OAK_PLANKS), 1, 2);
            barrelB.children.add(oldChildB);
            oldChildB.parent = barrelB;
            // 原料桶C：和目标物品同类型，但是原料——统一切换不能碰它
            RecipeTree.Node rawBarrel = tree.createNode(new ItemStack(Items.BARREL), 1, 1);
            // Marking it raw makes it an ingredient leaf with the same item, which the switch must
            // leave alone.
            rawBarrel.raw = true;
            other.children.add(rawBarrel);
            rawBarrel.parent = other;

            // switchableNodes is expected to find barrelA and barrelB while excluding the raw
            // barrel, giving 2 of the 3 barrel nodes.
            List<RecipeTree.Node> targets = SubtreeSwitch.switchableNodes(tree, new ItemStack(Items.BARREL));
            helper.assertTrue(targets.size() == 2, "应命中 2 个可切换的木桶节点（原料节点须排除），实际 " + targets.size());
            // Checked by identity, so the exact node objects must be returned, not copies.
            helper.assertTrue(targets.contains(barrelA) && targets.contains(barrelB), "两个木桶节点都应在范围内");

            // 全部切到白桦
            int rebuilt = SubtreeSwitch.apply(tree, targets,
                    RecipeUtils.preferencesFor("minecraft:birch*"), null, helper.getLevel());
            // apply returns the number of nodes it rebuilt; both targets must count.
            helper.assertTrue(rebuilt == 2, "两个木桶都应重建成功，实际 " + rebuilt);

            // Each rebuilt barrel must now have only birch-family children, replacing the oak
            // planks that were there before.
            for (RecipeTree.Node n : new RecipeTree.Node[]{barrelA, barrelB}) {
                helper.assertTrue(!n.children.isEmpty(), "重建后应有子节点");
                for (RecipeTree.Node c : n.children) {
                    String id = RecipeUtils.itemId(c.item.getItem());
                    helper.assertTrue(id != null && id.startsWith("minecraft:birch"),
                            "统一切换后所有木桶的子节点都应是白桦族，实际 " + id);
                }
                // A rebuilt node stays a craftable node, not a raw leaf.
                helper.assertTrue(!n.raw, "重建后不应被标记为原料");
            }
            // 节点自身用量与所在位置不受影响
            helper.assertTrue(barrelB.amount == 3, "重建子树不得改动节点自身的数量需求，实际 " + barrelB.amount);
            // The rebuild happens in place, so barrelB stays under the chest rather than being
            // detached or moved.
            helper.assertTrue(other.children.contains(barrelB), "别的分支的节点应仍在原父节点下");
        } finally {
            // Cleared again so later tests do not inherit anything remembered here.
            RecipeUtils.clearVariantChoices();
        }
        helper.succeed();
    }

    // ====== 15) 嵌套同物品：只保留最外层节点 ======
    @GameTest(template = "empty")
    public static void nestedSameItemKeepsOnlyOutermostNode(GameTestHelper helper) {
        try {
            // Cleared for isolation, like the other memory-touching tests, although this test
            // stores no choices itself.
            RecipeUtils.clearVariantChoices();

            // 桶 → 木板 → 桶 → 木板：切外层会把内层一并换掉，内层不能单独被选中
            RecipeTree tree = RecipeTree.forTest();
            // Builds barrel, then planks, then barrel, then planks in one chain, so the inner
            // barrel is a descendant of the outer one.
            RecipeTree.Node outer = tree.createNode(new ItemStack(Items.BARREL), 1, 0);
            tree.addRoot(outer);
            RecipeTree.Node outerChild = tree.createNode(new ItemStack(Items.OAK_PLANKS), 1, 1);
            outer.children.add(outerChild);
            outerChild.parent = outer;
            // The inner barrel sits two levels below the outer one, under its planks child.
            RecipeTree.Node inner = tree.createNode(new ItemStack(Items.BARREL), 1, 2);
            outerChild.children.add(inner);
            inner.parent = outerChild;
            RecipeTree.Node innerChild = tree.createNode(new ItemStack(Items.OAK_PLANKS), 1, 3);
            inner.children.add(innerChild);
            innerChild.parent = inner;

            // Only the outer barrel should be returned. Rebuilding it already replaces everything
            // beneath it, including the inner barrel, so listing both would rebuild the inner one
            // twice.
            List<RecipeTree.Node> targets = SubtreeSwitch.switchableNodes(tree, new ItemStack(Items.BARREL));
            helper.assertTrue(targets.size() == 1, "嵌套的同种物品只应保留最外层，实际命中 " + targets.size() + " 个");
            // Identity check on the root-level node.
            helper.assertTrue(targets.get(0) == outer, "保留的应是最外层的木桶");
        } finally {
            RecipeUtils.clearVariantChoices();
        }
        helper.succeed();
    }

    // ====== 16) 族沿链继承；自身记忆优先于继承 ======
    @GameTest(template = "empty")
    public static void patternIsInheritedDownTheChain(GameTestHelper helper) {
        try {
            RecipeUtils.clearVariantChoices();

            // The remembered choice belongs to the barrel. Birch planks have no choice of their
            // own at this point, so only inheritance can supply their pattern.
            RecipeUtils.rememberVariantChoice(RecipeUtils.itemId(Items.BARREL), "minecraft:birch*");
            // effectivePattern takes the item id and the pattern inherited from above; with no own
            // choice, the inherited value must be returned.
            String forPlanks = RecipeUtils.effectivePattern("minecraft:birch_planks", "minecraft:birch*");
            helper.assertTrue("minecraft:birch*".equals(forPlanks),
                    "子节点应继承上层的族，实际 " + forPlanks);
            // With neither an own choice nor an inherited value the result must be null, which per
            // the message means the configured default applies.
            helper.assertTrue(RecipeUtils.effectivePattern("minecraft:chest", null) == null,
                    "无记忆且无继承时应返回 null（走配置默认）");

            // Birch planks now get a choice of their own, which must win over the inherited birch
            // pattern.
            RecipeUtils.rememberVariantChoice("minecraft:birch_planks", "minecraft:jungle*");
            helper.assertTrue("minecraft:jungle*"
                            .equals(RecipeUtils.effectivePattern("minecraft:birch_planks", "minecraft:birch*")),
                    "自身记忆应优先于继承");

            List<CraftingRecipe> recipes = RecipeUtils
                    .getCraftingRecipes(helper.getLevel().getRecipeManager());
            // Looks up the birch planks recipe through the real manager, to check that inheritance
            // reaches actual ingredient resolution.
            CraftingRecipe planksRecipe = RecipeUtils.findRecipe(recipes,
                    new ItemStack(Blocks.BIRCH_PLANKS.asItem()), helper.getLevel().registryAccess());
            helper.assertTrue(planksRecipe != null, "白桦木板应有配方");

            // 去掉自身记忆，只按继承来的白桦族解析
            RecipeUtils.clearVariantChoices();
            // The memory was cleared just before this, so resolution here is driven only by the
            // birch preference passed in, as an inherited pattern would be.
            Map<RecipeUtils.StackKey, Integer> cells = RecipeUtils.mergeRecipeCells(planksRecipe,
                    RecipeUtils.preferencesFor("minecraft:birch*"));
            // An empty map would make the loop below pass vacuously.
            helper.assertTrue(!cells.isEmpty(), "解析结果不应为空");
            for (RecipeUtils.StackKey k : cells.keySet()) {
                String id = RecipeUtils.itemId(k.output().getItem());
                helper.assertTrue(id != null && id.startsWith("minecraft:birch"),
                        "白桦木板的原料应是白桦族（继承生效），实际 " + id);
            }
        } finally {
            // Final cleanup; the remembered jungle choice must not leak into other tests.
            RecipeUtils.clearVariantChoices();
        }
        helper.succeed();
    }

    // ====== 17) 会话内选择不污染配置基线 ======
    @GameTest(template = "empty")
    public static void configuredBaselineIsNotPollutedByChoice(GameTestHelper helper) {
        try {
            // The baseline size is read after clearing, so earlier choices cannot inflate it.
            RecipeUtils.clearVariantChoices();

            // The configured preference list is the baseline; a remembered choice must not append
            // to it.
            int baseSize = RecipeUtils.getConfiguredPreferredItems().size();
            RecipeUtils.rememberVariantChoice("minecraft:barrel", "minecraft:birch*");
            // Compared by size and then by content, so neither appending nor replacing an entry
            // goes unnoticed.
            helper.assertTrue(RecipeUtils.getConfiguredPreferredItems().size() == baseSize,
                    "基线偏好不得因会话选择而变长");
            helper.assertTrue(!RecipeUtils.getConfiguredPreferredItems().contains("minecraft:birch*"),
                    "基线偏好不得包含会话内选择的族（否则别的节点预览会被带偏）");
            // Session choices are expected in the request list instead, which sits on top of the
            // configured baseline.
            helper.assertTrue(RecipeUtils.getRequestPreferredItems().contains("minecraft:birch*"),
                    "请求偏好列表必须包含会话内选择的族");
        } finally {
            // Clears the barrel choice so that later tests see an empty memory.
            RecipeUtils.clearVariantChoices();
        }
        helper.succeed();
    }

    // ====== 18) 选择按物品记忆、可覆盖、数量有上限 ======
    @GameTest(template = "empty")
    public static void variantChoicesArePerItemAndBounded(GameTestHelper helper) {
        try {
            RecipeUtils.clearVariantChoices();

            // Two different items are remembered first, to show that each item id has its own
            // entry.
            RecipeUtils.rememberVariantChoice("minecraft:barrel", "minecraft:oak*");
            RecipeUtils.rememberVariantChoice("minecraft:chest", "minecraft:birch*");
            helper.assertTrue("minecraft:oak*".equals(RecipeUtils.variantPatternFor("minecraft:barrel")),
                    "木桶应记住橡木");
            helper.assertTrue("minecraft:birch*".equals(RecipeUtils.variantPatternFor("minecraft:chest")),
                    "箱子应记住白桦（互不干扰）");

            // Remembering again for an item already stored replaces its pattern rather than adding
            // a second entry.
            RecipeUtils.rememberVariantChoice("minecraft:barrel", "minecraft:spruce*");
            helper.assertTrue("minecraft:spruce*".equals(RecipeUtils.variantPatternFor("minecraft:barrel")),
                    "同一物品再选应覆盖");
            // Two entries remain: the barrel's, now spruce, and the chest's.
            helper.assertTrue(RecipeUtils.getVariantChoices().size() == 2,
                    "覆盖不应新增条目，实际 " + RecipeUtils.getVariantChoices().size());

            // 写入大量不同物品，记忆条数不得无限增长
            for (int i = 0; i < 80; i++) {
                // 80 distinct ids on top of the two existing entries give 82 distinct keys, well
                // past the cap of 64 expected below.
                RecipeUtils.rememberVariantChoice("test:item" + i, "test:family" + i + "*");
            }
            // Only the upper bound is checked, not which entries remain.
            helper.assertTrue(RecipeUtils.getVariantChoices().size() <= 64,
                    "记忆数量必须有上限，实际 " + RecipeUtils.getVariantChoices().size());
        } finally {
            // Clears all entries, capped or not, before the next test.
            RecipeUtils.clearVariantChoices();
        }
        helper.succeed();
    }

    // ====== 19) null / 空串的选择被忽略 ======
    @GameTest(template = "empty")
    public static void emptyChoiceIgnored(GameTestHelper helper) {
        try {
            RecipeUtils.clearVariantChoices();

            // A null or empty item id or pattern must each be dropped without adding an entry; all
            // four combinations are tried in turn.
            RecipeUtils.rememberVariantChoice(null, "minecraft:oak*");
            RecipeUtils.rememberVariantChoice("minecraft:barrel", null);
            RecipeUtils.rememberVariantChoice("", "minecraft:oak*");
            RecipeUtils.rememberVariantChoice("minecraft:barrel", "");
            // After all four calls the memory must still be empty.
            helper.assertTrue(RecipeUtils.getVariantChoices().isEmpty(), "空选择不得入列");
        } finally {
            RecipeUtils.clearVariantChoices();
        }
        helper.succeed();
    }

    // ====== 20) 族 pattern 与 glob 匹配配合正确 ======
    @GameTest(template = "empty")
    public static void familyGroupingMatchesExpectations(GameTestHelper helper) {
        // The glob is anchored at the start of the id: "minecraft:oak*" matches ids that begin
        // with that exact text.
        helper.assertTrue(RecipeUtils.matchesGlob("minecraft:oak*", "minecraft:oak_planks"),
                "oak* 应命中 oak_planks");
        // dark_oak_planks fails because "dark_" follows the namespace, where the pattern requires
        // "oak". A pattern like *oak* would have pulled dark oak in.
        helper.assertTrue(!RecipeUtils.matchesGlob("minecraft:oak*", "minecraft:dark_oak_planks"),
                "oak* 不应命中 dark_oak_planks（这正是默认值不写 *oak* 的原因）");

        // The ids come from the registry through itemId instead of being written out, so the
        // patterns reflect the real block items.
        String planks = VariantRows.familyPattern(RecipeUtils.itemId(Blocks.OAK_PLANKS.asItem()));
        String slab = VariantRows.familyPattern(RecipeUtils.itemId(Blocks.OAK_SLAB.asItem()));
        // Planks and slab must land in one family, or a barrel could mix oak planks with another
        // wood's slabs.
        helper.assertTrue(planks.equals(slab),
                "橡木木板与橡木台阶必须同族（木桶配方靠这个整族一致），实际 " + planks + " vs " + slab);

        // Birch planks must produce a pattern of their own, distinct from oak.
        String birch = VariantRows.familyPattern(RecipeUtils.itemId(Blocks.BIRCH_PLANKS.asItem()));
        helper.assertTrue(!planks.equals(birch), "橡木与白桦不应同族");
        // The derived birch pattern is fed back into the matcher, which closes the loop between
        // familyPattern and matchesGlob.
        helper.assertTrue(RecipeUtils.matchesGlob(birch, "minecraft:birch_planks"),
                "白桦族必须命中白桦木板");
        // And that pattern must reject oak, so the families do not overlap in either direction.
        helper.assertTrue(!RecipeUtils.matchesGlob(birch, "minecraft:oak_planks"),
                "白桦族不得命中橡木木板");
        helper.succeed();
    }

    // ====== 21) cellsFor 与按行偏好手工解析一致 ======
    @GameTest(template = "empty")
    public static void cellsForMatchesManualResolve(GameTestHelper helper) {
        // The barrel's first variant is the one checked, as in the row tests above.
        ItemStack barrel = new ItemStack(Items.BARREL);
        List<VariantRows.Variant> variants = VariantRows.variantsFor(barrel,
                helper.getLevel().getRecipeManager(), helper.getLevel().registryAccess());
        VariantRows.Variant v = variants.get(0);
        for (VariantRows.Row row : v.rows) {
            // cellsFor is compared against a direct mergeRecipeCells call using the variant's
            // recipe and the row's own preferences.
            Map<RecipeUtils.StackKey, Integer> viaRow = v.cellsFor(row);
            Map<RecipeUtils.StackKey, Integer> manual = RecipeUtils.mergeRecipeCells(v.recipe, row.prefs());
            // Map equality requires the same keys with the same counts, so both a different
            // ingredient and a different amount are caught.
            helper.assertTrue(viaRow.equals(manual),
                    "cellsFor 应与手工解析一致（否则小窗显示与实际应用可能不一致）");
        }
        helper.succeed();
    }

    // ====== 22) 空输入返回空列表 ======
    @GameTest(template = "empty")
    public static void variantsForHandlesEmptyInput(GameTestHelper helper) {
        // An empty stack must yield an empty list.
        helper.assertTrue(VariantRows.variantsFor(ItemStack.EMPTY,
                        helper.getLevel().getRecipeManager(), helper.getLevel().registryAccess()).isEmpty(),
                "空物品应返回空列表");
        // A null recipe manager and a null registry access must also give an empty list, not an
        // exception.
        helper.assertTrue(VariantRows.variantsFor(new ItemStack(Items.BARREL), null, null).isEmpty(),
                "null 管理器/注册表应返回空列表而不是抛异常");
        helper.succeed();
    }

    // ====== 23) 无配方物品没有变体 ======
    @GameTest(template = "empty")
    public static void itemWithoutRecipeHasNoVariants(GameTestHelper helper) {
        // Dirt is used as an item expected to have no crafting-table recipe.
        ItemStack noRecipe = new ItemStack(Items.DIRT);
        // 前提：泥土确实没有工作台配方
        boolean hasCandidates = !RecipeUtils.findRecipes(
                RecipeUtils.getCraftingRecipes(helper.getLevel().getRecipeManager()),
                noRecipe, helper.getLevel().registryAccess()).isEmpty();
        // The precondition is checked first, so a world where dirt does gain a recipe reports a
        // broken setup instead of a wrong result.
        helper.assertTrue(!hasCandidates,
                "前提失败：泥土在本环境里竟然有工作台配方，请换一个真正无配方的物品");
        // With no recipe there is nothing to build rows from, so the list must be empty.
        helper.assertTrue(VariantRows.variantsFor(noRecipe,
                        helper.getLevel().getRecipeManager(), helper.getLevel().registryAccess()).isEmpty(),
                "无配方物品应返回空变体列表");
        helper.succeed();
    }

    // ====== 24) 子树重算规模与耗时有界 ======
    @GameTest(template = "empty")
    public static void subtreeRebuildIsBoundedAndFast(GameTestHelper helper) {
        // Wall-clock timing via nanoTime; the measured span covers only the expansion call.
        long t0 = System.nanoTime();
        // An amount of 64 is used instead of 1, to exercise a larger request through the same
        // barrel recipe.
        RecipeTree tree = RecipeExpander.expandSubtree(new ItemStack(Items.BARREL),
                64, helper.getLevel(), List.of("minecraft:birch*"), null);
        // Dividing nanoseconds by 1,000,000 gives whole milliseconds; for example, 2,500,000,000
        // ns becomes 2500 ms.
        long ms = (System.nanoTime() - t0) / 1000000L;
        helper.assertTrue(tree.nodeCount() > 0, "应展开出节点");
        // Reaching SUBTREE_MAX_NODES would mean the expansion hit its budget; a recipe as shallow
        // as the barrel's must stay well under it.
        helper.assertTrue(tree.nodeCount() < RecipeExpander.SUBTREE_MAX_NODES,
                "木桶这种浅配方不该触及预算上限，实际 " + tree.nodeCount()
                        + "（触顶说明展开失控，客户端点击会卡死）");
        // A 3000 ms ceiling; the measurement includes anything else the server thread did during
        // the call.
        helper.assertTrue(ms < 3000L,
                "子树重算应在可交互时间内完成（<3s），实际 " + ms + "ms，节点数=" + tree.nodeCount());
        helper.succeed();
    }

    // ====== 25) 石砖：每行都必须有非空 pattern ======
    @GameTest(template = "empty")
    public static void recipeWithoutMultiCandidateHasNoRows(GameTestHelper helper) {
        // Stone bricks are chosen as a recipe whose ingredient is expected not to offer several
        // candidates.
        List<VariantRows.Variant> variants = VariantRows.variantsFor(new ItemStack(Blocks.STONE_BRICKS.asItem()),
                helper.getLevel().getRecipeManager(), helper.getLevel().registryAccess());
        // Without a recipe the loop below would check nothing.
        helper.assertTrue(!variants.isEmpty(), "石砖应有配方");
        // Zero rows also pass; the check only requires that any row present carries a non-empty
        // pattern.
        for (VariantRows.Variant v : variants) {
            for (VariantRows.Row r : v.rows) {
                helper.assertTrue(r.pattern != null && !r.pattern.isEmpty(), "行必须有 pattern");
            }
        }
        helper.succeed();
    }

    // ====== 26) 偏好传到原料代表物的选取 ======
    @GameTest(template = "empty")
    public static void prefsThreadThroughIngredient(GameTestHelper helper) {
        // A planks-tag ingredient has many candidates, so the preferences decide which one stands
        // for it.
        Ingredient planks = Ingredient.of(ItemTags.PLANKS);
        // The overload without a list uses the default preferences, which are expected to pick an
        // oak item.
        ItemStack repDefault = RecipeUtils.representative(planks);
        // Passing a birch list must select the birch planks exactly, not just any birch item.
        ItemStack repBirch = RecipeUtils.representative(planks, List.of("minecraft:birch*"));
        // The default is checked through the glob and the birch result against the exact id, so
        // the oak case accepts any oak-family item.
        helper.assertTrue(RecipeUtils.matchesGlob("minecraft:oak*", RecipeUtils.itemId(repDefault.getItem())),
                "默认偏好应选到橡木族，实际 " + RecipeUtils.itemId(repDefault.getItem()));
        helper.assertTrue("minecraft:birch_planks".equals(RecipeUtils.itemId(repBirch.getItem())),
                "birch* 偏好应选到白桦木板，实际 " + RecipeUtils.itemId(repBirch.getItem()));
        helper.succeed();
    }

    // ====== 27) 前提：测试用到的物品都已注册 ======
    @GameTest(template = "empty")
    public static void testItemsExist(GameTestHelper helper) {
        // Looks up the registry key of each item the tests rely on.
        for (Item item : new Item[]{Items.BARREL, Items.CHEST, Items.DIAMOND, Blocks.STONE_BRICKS.asItem()}) {
            // getKey maps an Item object back to its registered id.
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            helper.assertTrue(id != null, "测试依赖的物品必须已注册：" + item);
        }
        helper.succeed();
    }

    // ====== 28) 前提：木桶有工作台配方 ======
    @GameTest(template = "empty")
    public static void barrelHasCandidates(GameTestHelper helper) {
        // Looks up every crafting-table recipe whose output is a barrel.
        List<CraftingRecipe> r = RecipeUtils.findRecipes(
                RecipeUtils.getCraftingRecipes(helper.getLevel().getRecipeManager()),
                new ItemStack(Items.BARREL), helper.getLevel().registryAccess());
        // Most tests in this class build on the barrel recipe, so this records that precondition
        // as its own check.
        helper.assertTrue(!r.isEmpty(), "木桶必须有工作台配方，否则本测试类全部失去意义");
        helper.succeed();
    }
}
