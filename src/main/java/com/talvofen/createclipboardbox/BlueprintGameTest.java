/*
 * GameTests that drive TargetBlueprint only through its public operations: adding targets,
 * recomputing a subtree, setting amounts, removing roots or nodes, wrapping existing trees, and
 * laying out the result. Each test builds its own blueprint from the level's live recipes,
 * inspects the RecipeTree nodes it exposes, and checks the products and materials maps. The
 * material totals are checked against RecipeExpander.expand run on the same targets. The helpers
 * sum stack-keyed maps per item and print maps and trees into failure messages. TreeLayout keeps a
 * static cache, which the layout test clears before laying out.
 */
package com.talvofen.createclipboardbox;

import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.talvofen.createclipboardbox.autocraft.RecipeExpander;
import com.talvofen.createclipboardbox.autocraft.RecipeTree;
import com.talvofen.createclipboardbox.autocraft.RecipeUtils;
import com.talvofen.createclipboardbox.autocraft.TargetBlueprint;
import com.talvofen.createclipboardbox.autocraft.TreeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * <h3>TargetBlueprint —— 树引擎的立面</h3>
 *
 * <p>验的是<strong>用户能看见的不变量</strong>：加目标、改数量、清单对不对、布局不叠。</p>
 */
@GameTestHolder("createclipboardbox")
@PrefixGameTestTemplate(false)
public class BlueprintGameTest {


    // ─────────────────────────── 脚手架 ───────────────────────────

    /** 火把每次合成产出 4 个。 */
    private static final int TORCH_PER_CRAFT = 4;

    /**
     * Wraps an icon and amount in a ClipboardEntry with a fixed label, so RecipeExpander.expand
     * can be fed the same targets the blueprint gets and the two results compared.
     */
    private static ClipboardEntry entry(ItemStack icon, int amount) {
        return new ClipboardEntry(false, Component.literal("test"))
                .displayItem(icon, amount);
    }

    /**
     * Always a single-count stack; the wanted quantity travels separately as the amount argument
     * of addTarget or recomputeSubtree.
     */
    private static ItemStack stack(Item item) {
        return new ItemStack(item);
    }

    /** 把同一物品在 map 里散成多条的数量合起来看。 */
    private static int amountOf(Map<ItemStack, Integer> map, ItemStack key) {
        // Scans every entry instead of calling map.get, because ItemStack keys do not compare by
        // value and one item may sit under several keys. For example {log=3, log=4} queried with a
        // fresh log stack gives 7. An absent item gives 0, which assertAbsent relies on.
        int total = 0;
        for (Map.Entry<ItemStack, Integer> e : map.entrySet()) {
            if (ItemStack.isSameItemSameComponents(e.getKey(), key)) total += e.getValue();
        }
        return total;
    }

    /**
     * 两份材料清单按物品归一后总量逐项一致。
     */
    private static void assertSameTotals(GameTestHelper h, String what,
            Map<ItemStack, Integer> a, Map<ItemStack, Integer> b) {
        // The kind count compares key counts, so both maps must split their items over the same
        // number of entries; the per-item totals are then compared through amountOf.
        List<ItemStack> ka = new ArrayList<>(a.keySet());
        List<ItemStack> kb = new ArrayList<>(b.keySet());
        h.assertTrue(ka.size() == kb.size(), what + "：种类数不一致 "
                + ka.size() + " vs " + kb.size() + " | A=" + describe(a) + " B=" + describe(b));
        for (ItemStack k : ka) {
            int va = amountOf(a, k), vb = amountOf(b, k);
            h.assertTrue(va == vb, what + "：" + k.getItem() + " 数量不一致 " + va + " vs " + vb
                    + " | A=" + describe(a) + " B=" + describe(b));
        }
    }

    /** 把 map 打印成可读串塞进断言（排错用）。 */
    private static String describe(Map<ItemStack, Integer> map) {
        // Produces id=count pairs, each followed by a space, inside braces; it is used only to
        // make failure messages readable.
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<ItemStack, Integer> e : map.entrySet()) {
            sb.append(RecipeUtils.itemId(e.getKey().getItem())).append('=').append(e.getValue()).append(' ');
        }
        return sb.append('}').toString();
    }

    /**
     * Depth-first dump with two spaces of indent per level, one node per line as idxamount, and a
     * marker on raw leaves.
     */
    private static String describeTree(RecipeTree tree) {
        StringBuilder sb = new StringBuilder();
        appendNode(tree.roots(), sb, 0);
        return sb.toString();
    }

    /**
     * Recurses into children in list order, so sibling order in the dump matches the tree.
     */
    private static void appendNode(List<RecipeTree.Node> nodes, StringBuilder sb, int depth) {
        for (RecipeTree.Node n : nodes) {
            sb.append("  ".repeat(depth))
                    .append(RecipeUtils.itemId(n.item.getItem())).append('x').append(n.amount)
                    .append(n.raw ? "(原料)" : "").append('\n');
            appendNode(n.children, sb, depth + 1);
        }
    }

    /** 某节点下第一个「非指定物品」的子节点（找不到返 null）。*/
    private static RecipeTree.Node childOtherThan(RecipeTree.Node parent, Item item) {
        // A null parent returns null, so callers can chain lookups and check the result once;
        // otherwise the first non-matching child in list order wins.
        if (parent == null) return null;
        for (RecipeTree.Node c : parent.children) if (!c.item.is(item)) return c;
        return null;
    }

    /** 某节点下第一个「是指定物品」的子节点（找不到返 null）。*/
    private static RecipeTree.Node childOf(RecipeTree.Node parent, Item item) {
        // Same contract as childOtherThan, but returns the first child whose item matches.
        if (parent == null) return null;
        for (RecipeTree.Node c : parent.children) if (c.item.is(item)) return c;
        return null;
    }

    /** candidate 沿父链向上能否走到 root（即 candidate 在 root 的子树里，含 root 自身）。 */
    private static boolean inSubtree(RecipeTree.Node candidate, RecipeTree.Node root) {
        // Follows parent links upward until null, so the check ends at the node's own root; the
        // root argument itself counts as inside its subtree.
        for (RecipeTree.Node n = candidate; n != null; n = n.parent) {
            if (n == root) return true;
        }
        return false;
    }

    /**
     * Five roots at amount 8 each, so the tree is wide and several branches have craftable
     * ingredients, which findMidNode and the layout checks need.
     */
    private static TargetBlueprint deepBlueprint(Level level) {
        TargetBlueprint bp = TargetBlueprint.empty();
        for (Item i : new Item[]{Items.BOOKSHELF, Items.CHEST, Items.TORCH,
                Items.CRAFTING_TABLE, Items.OAK_PLANKS}) {
            bp.addTarget(stack(i), 8, level);
        }
        return bp;
    }

    /** 第一个「非根、非原料且有子节点」的中间节点。 */
    private static RecipeTree.Node findMidNode(RecipeTree tree) {
        // Takes the first match in allNodes order; null means no intermediate node exists, and
        // callers then degrade instead of failing.
        for (RecipeTree.Node n : tree.allNodes()) {
            if (!n.isRoot() && !n.raw && !n.children.isEmpty()) return n;
        }
        return null;
    }

// ─────────────────────────── TargetBlueprint 场景 ───────────────────────────

    /** 第一次加目标，再改根的数量。 */
    @GameTest(template = "empty")
    public static void rootAmountChangeUpdatesProducts(GameTestHelper helper) {
        Level level = helper.getLevel();
        TargetBlueprint bp = TargetBlueprint.empty();
        // An empty blueprint must report no roots and yet still hold a tree, so the first
        // addTarget has somewhere to attach.
        helper.assertTrue(bp.isEmpty() && bp.rootCount() == 0, "空蓝图应当没有根");
        helper.assertTrue(bp.tree() != null,
                "空蓝图也必须持有一棵可编辑的空树（否则右键创建无处可加）");
        helper.assertTrue(bp.products().isEmpty() && bp.materials().isEmpty(),
                "空蓝图的清单必须为空");

        // 以木板为例（10 木板 → 3 原木）
        // 加目标：新根立在树里、结构合格、清单能看
        RecipeTree.Node root = bp.addTarget(stack(Items.OAK_PLANKS), 10, level);
        // One log crafts into 4 planks, so 10 planks need ceil(10/4) = 3 logs; the later raise to
        // 13 needs ceil(13/4) = 4.
        helper.assertTrue(root != null, "加目标产物失败（expandSubtree 返回了空树）");
        helper.assertTrue(root.isRoot() && root.depth == 0,
                "新目标必须是 0 层的根");
        helper.assertTrue(bp.rootCount() == 1, "根数应为 1，实际 " + bp.rootCount());
        // Looked up with a fresh stack, not the one passed to addTarget, so this proves rootOf
        // matches by value.
        helper.assertTrue(bp.rootOf(stack(Items.OAK_PLANKS)) == root,
                "rootOf 应按值等价找回新根");
        helper.assertTrue(amountOf(bp.products(), stack(Items.OAK_PLANKS)) == 10,
                "成品清单应为木板 x10，实际 " + describe(bp.products()));
        helper.assertTrue(amountOf(bp.materials(), stack(Items.OAK_LOG)) == 3,
                "10 木板应需 3 原木（ceil(10/4)），实际 " + describe(bp.materials()));

        // 改（调大）根的数量：整棵子树连带放大
        int upd = bp.recomputeSubtree(root, 13, level);
        // recomputeSubtree returns how many ancestor levels it raised; a root has no ancestors, so
        // the result must be 0.
        helper.assertTrue(upd == 0, "根没有祖先，抬高级数必须是 0，实际 "+upd);
        helper.assertTrue(root.amount == 13, "根数量应为 13，实际 " + root.amount);
        helper.assertTrue(amountOf(bp.products(), stack(Items.OAK_PLANKS)) == 13,
                "成品清单应为木板 x13，实际 " + describe(bp.products()));
        helper.assertTrue(amountOf(bp.materials(), stack(Items.OAK_LOG)) == 4,
                "13 木板应需 4 原木（ceil(13/4)），实际 " + describe(bp.materials()));

        helper.succeed();
    }

    /**
     * 改<strong>中间件</strong>的数量 → 抬高祖先；父量按各子节点所需合成次数取 max 聚合，而非 sum。
     */
    @GameTest(template = "empty")
    public static void midAmountChangeRaisesAncestors(GameTestHelper helper) {
        Level level = helper.getLevel();
        TargetBlueprint bp = TargetBlueprint.empty();

        // 建：一个根（火把 8）
        RecipeTree.Node torch = bp.addTarget(stack(Items.TORCH), 8, level);
        // Eight torches at 4 per craft means 2 crafts, so the node must have expanded into
        // ingredient children.
        helper.assertTrue(torch != null && !torch.children.isEmpty(), "火把应展开出子节点");
        helper.assertTrue(torch.children.size() >= 2,
                "火把配方应有 ≥2 个子节点（煤 + 木棍），实际：\n" + describeTree(bp.tree()));

        // 挑出非木棍子节点（煤/木炭，原料叶）
        RecipeTree.Node mid = childOtherThan(torch, Items.STICK);
        // The non-stick child is the coal-type ingredient, which must be a leaf so that raising it
        // touches no grandchildren.
        helper.assertTrue(mid != null,
                "找不到火把下的「非木棍」子节点（应为煤/木炭），实际：\n" + describeTree(bp.tree()));
        helper.assertTrue(mid.children.isEmpty(), "煤应当没有工作台配方（是原料叶子）");
        // Captured before the edit so the raise can be shown as a strict increase.
        int parentBefore = torch.amount;

        // 改数量：重算它这一枝、抬高祖先
        int upd = bp.recomputeSubtree(mid, 5, level);
        // The edited node takes the new amount exactly; only its ancestors are derived from it.
        helper.assertTrue(mid.amount == 5, "被改节点数量应为 5，实际 " + mid.amount);
        // One coal per craft, so 5 coal means 5 crafts, and 5 crafts of 4 torches give at least
        // 20.
        final int reverse = 5 * TORCH_PER_CRAFT; // 该子节点 5 份对应父量 ≥ 20
        helper.assertTrue(torch.amount >= reverse,
                "父量必须抬到 ≥ 反推值 " + reverse + "，实际 " + torch.amount
                        + "（原来 " + parentBefore + "）");
        // Before the edit the parent held 8, and 20 is greater than 8, so the parent must have
        // grown.
        helper.assertTrue(torch.amount > parentBefore,
                "父量应被抬高：原 " + parentBefore + " → 现 " + torch.amount);
        // The torch root is the only ancestor, so one raised level is expected.
        helper.assertTrue(upd >= 1, "至少应抬高 1 级，实际 " + upd);

        // 木棍节点的数量，用来算它需要的合成次数
        int stickOut = 0;
        // Reads the stick amount after the edit; the stick branch is not edited, and its amount
        // feeds the max check below.
        for (RecipeTree.Node c : torch.children) {
            if (c.item.is(Items.STICK)) stickOut = c.amount;
        }
        // 父量 max 口径：取各子节点所需合成次数的最大值，再乘每次产出
        final int maxNeeded = Math.max(5, stickOut) * TORCH_PER_CRAFT;
        // If the stick child holds 2, the parent must be max(5, 2) * 4 = 20; summing the children
        // would instead give (5 + 2) * 4 = 28, and the message shows that value.
        helper.assertTrue(torch.amount == maxNeeded,
                "父量必须按 max 口径等于 " + maxNeeded + "（木棍 " + stickOut + " 个），实际 " + torch.amount
                        + " —— 若为 " + (5 + stickOut) * TORCH_PER_CRAFT + " 则说明聚合被写成了 sum");


        // 成品清单自洽：成品只有火把，且量 = torch.amount（上面已抬高）
        helper.assertTrue(bp.products().size() == 1
                        && amountOf(bp.products(), stack(Items.TORCH)) == torch.amount,
                "抬高后成品清单必须自洽（火把 = 新父量），实际 " + describe(bp.products()));

        // The products map has to follow the raised root amount, not the amount first given to
        // addTarget.
        helper.succeed();
    }

    /**
     * 布局从不叠压节点矩形——哪怕改过数的子树高度变了。
     */
    @GameTest(template = "empty")
    public static void layoutNoOverlapAfterRaise(GameTestHelper helper) {
        Level level = helper.getLevel();
        // Reuses the five-root blueprint so the layout has many nodes and deep branches to place.
        TargetBlueprint bp = deepBlueprint(level);
        // With fewer than three roots, overlaps between root subtrees would barely be exercised.
        helper.assertTrue(bp.rootCount() >= 3, "探测蓝图应有多个根，实际 " + bp.rootCount());

        RecipeTree.Node mid = findMidNode(bp.tree());
        // Raising an intermediate node to 32 rebuilds its branch, which can change that subtree's
        // height before the layout runs.
        if (mid != null) {
            bp.recomputeSubtree(mid, 32, level);
        } else {
            // 找不到中间节点时降级为纯布局校验，不误报
            CreateClipboardBox.LOGGER.warn("[BP] 找不到「非原料且有子节点」的中间节点，布局用例降级为纯布局校验");
        }

        // 收尾：重排 id、重算深度、重新布局
        RecipeTree tree = bp.tree();
        // Ids are renumbered and depths recomputed first, then the layout cache is cleared so the
        // layout uses nothing computed before the raise.
        tree.reassignIds();
        tree.recomputeDepthFromRoots();
        TreeLayout.invalidateCache();
        TreeLayout.layout(tree.roots());
        // Checked once after the plain layout and again after fitRoots, since fitRoots can move
        // roots and their subtrees.
        assertNoOverlap(helper, tree, "收尾后");
        bp.fitRoots();
        assertNoOverlap(helper, tree, "fitRoots 后");

        helper.succeed();
    }

    /**
     * 断言整棵树内所有节点相互之间无重叠。
     *
     * <p>
     * 只查矩形叠压，不查边穿过。</p>
     */
    private static void assertNoOverlap(GameTestHelper h, RecipeTree tree, String when) {
        List<RecipeTree.Node> all = tree.allNodes();
        // With fewer than four nodes there are too few pairs for a passing check to mean much, so
        // the test fails instead.
        h.assertTrue(all.size() >= 4, when + "：节点太少（" + all.size()
                + "），布局断言没有意义");
        // Compares every unordered pair once (j starts after i), which is quadratic but fine for
        // test-sized trees.
        for (int i = 0; i < all.size(); i++) {
            for (int j = i + 1; j < all.size(); j++) {
                RecipeTree.Node a = all.get(i);
                RecipeTree.Node b = all.get(j);
                // 节点矩形 24 x 24：两轴都交叠才算叠，任一轴不叠即可让开
                boolean overlapX = Math.abs(a.x - b.x) < 23.99f;
                boolean overlapY = Math.abs(a.y - b.y) < 23.99f;
                h.assertTrue(!(overlapX && overlapY), when + "：节点矩形重叠 "
                        + RecipeUtils.itemId(a.item.getItem()) + "#" + a.id + "(" + a.x + "," + a.y + ") 与 "
                        + RecipeUtils.itemId(b.item.getItem()) + "#" + b.id + "(" + b.x + "," + b.y + ")"
                        + " | \n" + describeTree(tree));
            }
        }
    }

    /**
     * 改中间件数量：它的子树整体换新、祖先只被抬高，目标外的节点一寸不动。
     */
    @GameTest(template = "empty")
    public static void recomputeKeepsOtherBranchesIntact(GameTestHelper helper) {
        Level level = helper.getLevel();
        TargetBlueprint bp = deepBlueprint(level);

        // 找一个中间件（非原料、有子树）做 recompute 目标；找不到则降级
        RecipeTree.Node target = findMidNode(bp.tree());
        // Without a craftable intermediate node there is nothing to recompute, so the test passes
        // early and logs a warning instead of failing.
        if (target == null) {
            CreateClipboardBox.LOGGER.warn("[BP] 找不到可重算的中间节点，本用例降级为前置校验");
            helper.succeed();
            return;
        }

        // 目标外：不在 target 子树里的所有节点
        List<RecipeTree.Node> outside = new ArrayList<>();
        // Collects every node not under target; the target itself is excluded because inSubtree
        // counts it as part of its own subtree.
        for (RecipeTree.Node n : bp.tree().allNodes()) {
            if (!inSubtree(n, target)) outside.add(n);
        }
        // Without outside nodes, the check that the edit leaves other branches alone would be
        // empty.
        helper.assertTrue(!outside.isEmpty(), "至少要有 target 之外的节点，否则'外科手术'无从判别");
        // Copies the fields into primitive arrays because nodes are changed in place; comparing a
        // node with itself afterwards would prove nothing.
        int[] ids = new int[outside.size()];
        int[] amounts = new int[outside.size()];
        int[] depths = new int[outside.size()];
        for (int i = 0; i < outside.size(); i++) {
            ids[i] = outside.get(i).id;
            amounts[i] = outside.get(i).amount;
            depths[i] = outside.get(i).depth;
        }

        // 在 recompute 之前记住旧 children，事后验子树已换新
        List<RecipeTree.Node> childrenBefore = new ArrayList<>(target.children);
        // The node count before the edit is kept only for the summary log line.
        int beforeCount = bp.tree().nodeCount();

        // 祖先：target 整条父链——它们应该只有 amount 被抬高，其余字段不动
        List<RecipeTree.Node> ancestors = new ArrayList<>();
        // Walks from the parent upward, so the target itself is not counted as an ancestor.
        for (RecipeTree.Node p = target.parent; p != null; p = p.parent) ancestors.add(p);
        int[] ancestorIds = new int[ancestors.size()];
        int[] ancestorDepths = new int[ancestors.size()];
        int[] ancestorChildCounts = new int[ancestors.size()];
        int[] ancestorAmounts = new int[ancestors.size()];
        // Snapshots each ancestor's id, depth, child count and amount, so that after the edit only
        // the amount is allowed to differ.
        for (int i = 0; i < ancestors.size(); i++) {
            ancestorIds[i] = ancestors.get(i).id;
            ancestorDepths[i] = ancestors.get(i).depth;
            ancestorChildCounts[i] = ancestors.get(i).children.size();
            ancestorAmounts[i] = ancestors.get(i).amount;
        }

        // The returned level count is only logged; the assertions below check the structure
        // directly.
        int bumped = bp.recomputeSubtree(target, 32, level);

        // 目标本身：数量已改，子树换成新节点
        helper.assertTrue(target.amount == 32, "被改节点数量应为 32，实际 " + target.amount);
        // The branch must be rebuilt, not dropped; every new child must differ from the nodes in
        // the earlier snapshot.
        helper.assertTrue(!target.children.isEmpty(), "重算后应仍有子节点");
        for (RecipeTree.Node c : target.children) {
            helper.assertTrue(!childrenBefore.contains(c),
                    "子树应整体换成新节点，但仍在用旧节点：" + RecipeUtils.itemId(c.item.getItem()));
        }

        // 目标外：仍在树中、id/amount/depth 不变
        for (int i = 0; i < outside.size(); i++) {
            RecipeTree.Node n = outside.get(i);
            // Membership is checked first, because an unlinked node could keep its old fields and
            // still pass the field check.
            helper.assertTrue(bp.tree().allNodes().contains(n),
                    "外部节点被摘出树：" + RecipeUtils.itemId(n.item.getItem()) + "#" + n.id);
            // Outside nodes must keep id, amount and depth, which also means the edit must not
            // renumber the tree.
            helper.assertTrue(n.id == ids[i] && n.amount == amounts[i] && n.depth == depths[i],
                    "外部节点被误改：" + RecipeUtils.itemId(n.item.getItem())
                            + " id " + n.id + "(应 " + ids[i] + ") amount " + n.amount + "(应 " + amounts[i] + ") depth " + n.depth + "(应 " + depths[i] + ")");
        }

        // 祖先：只有 amount 可被抬高，id/depth/子节点数不动
        for (int i = 0; i < ancestors.size(); i++) {
            // Ancestors keep their identity and shape; only their amount may move.
            RecipeTree.Node p = ancestors.get(i);
            helper.assertTrue(p.id == ancestorIds[i], "祖先 id 被改：" + p.id + "(应 " + ancestorIds[i] + ")");
            helper.assertTrue(p.depth == ancestorDepths[i], "祖先 depth 被改：" + p.depth + "(应 " + ancestorDepths[i] + ")");
            helper.assertTrue(p.children.size() == ancestorChildCounts[i], "祖先子节点数被改：" + p.children.size() + "(应 " + ancestorChildCounts[i] + ")");
            // Uses >= because an ancestor that already covered the new need is left as it was.
            helper.assertTrue(p.amount >= ancestorAmounts[i], "祖先数量只应被抬高、不应被调小：" + p.amount + "(原 " + ancestorAmounts[i] + ")");
        }

        // A changed node count is expected here, because the rebuilt branch may be larger than the
        // one it replaced.
        CreateClipboardBox.LOGGER.info("[BP] 只重算子树：节点数 {} → {}，抬高级数 {}",
                beforeCount, bp.tree().nodeCount(), bumped);
        helper.succeed();
    }

    /** 按引用在列表里找节点的下标（找不到返 -1）。 */
    private static int indexOf(List<RecipeTree.Node> list, RecipeTree.Node n) {
        // Compares by reference, not by equals, so it finds this exact node object.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == n) return i;
        }
        return -1;
    }

// ─────────────────────────── 正确性：总量一致 ───────────────────────────

    /**
     * 与平铺展开总量一致（改数量前后各验一次）。
     */
    @GameTest(template = "empty")
    public static void materialsMirrorFlatExpandBeforeAndAfterEdit(GameTestHelper helper) {
        Level level = helper.getLevel();
        // The trailing comments give the quantities these stacks are used with below.
        ItemStack planks = stack(Items.OAK_PLANKS);             // x10
        ItemStack torch  = stack(Items.TORCH);                  // x8

        // The flat expansion is computed before any tree exists, so the blueprint cannot affect
        // it.
        RecipeExpander.Result flatBefore =
                RecipeExpander.expand(List.of(entry(planks, 10), entry(torch, 8)), level);

        TargetBlueprint bp = TargetBlueprint.empty();
        RecipeTree.Node planksRoot = bp.addTarget(stack(Items.OAK_PLANKS), 10, level);
        RecipeTree.Node torchRoot  = bp.addTarget(stack(Items.TORCH), 8, level);
        // Both roots must exist, or the comparison below would cover only part of the targets.
        helper.assertTrue(planksRoot != null && torchRoot != null, "两个目标产物都应创建成功");

        // Leaf materials summed per item must equal the expander's raw materials item by item.
        assertSameTotals(helper, "原料清单 vs 平铺展开（初始）",
                bp.materials(), flatBefore.rawMaterials());

        // 改数量：木板 10 → 13
        bp.recomputeSubtree(planksRoot, 13, level);
        // Re-expands flat with planks at 13, matching the edit made just above.
        RecipeExpander.Result flatAfter =
                RecipeExpander.expand(List.of(entry(planks, 13), entry(torch, 8)), level);
        assertSameTotals(helper, "原料清单 vs 平铺展开（改数量后）",
                bp.materials(), flatAfter.rawMaterials());

        helper.succeed();
    }

// ─────────────────────────── 正确性：多根聚合 ───────────────────────────

    /**
     * 成品与原料清单跨根按值聚合，原料总量与平铺展开一致。
     */
    @GameTest(template = "empty")
    public static void productsAndMaterialsAggregateAcrossRoots(GameTestHelper helper) {
        Level level = helper.getLevel();

        TargetBlueprint bp = TargetBlueprint.empty();
        // Two roots with the same item are kept as separate roots, not merged at creation.
        bp.addTarget(stack(Items.OAK_PLANKS), 10, level);   // 两棵木板树 → 原木应跨根累加
        bp.addTarget(stack(Items.OAK_PLANKS), 13, level);
        RecipeTree.Node torch = bp.addTarget(stack(Items.TORCH), 8, level);

        // Three roots confirm that addTarget does not fold the second planks target into the
        // first.
        helper.assertTrue(bp.rootCount() == 3, "应有 3 个根，实际 " + bp.rootCount());

        // -------- 成品：两个木板根（10 和 13）按值合并 --------
        Map<ItemStack, Integer> products = bp.products();
        // The products map merges by value, so the two planks roots give one planks entry beside
        // torch.
        helper.assertTrue(products.size() == 2,
                "两个木板根必须按值合并（成品清单应为 2 种），实际 " + describe(products));
        helper.assertTrue(amountOf(products, stack(Items.OAK_PLANKS)) == 23,
                "木板成品应为 10+13=23，实际 " + describe(products));
        helper.assertTrue(amountOf(products, stack(Items.TORCH)) == 8,
                "火把成品应为 8，实际 " + describe(products));

        // -------- 原料：三棵树的叶子跨根聚合，与平铺展开总量一致 --------
        Map<ItemStack, Integer> materials = bp.materials();
        // Lists the planks targets as two entries, as the tree does, so each is rounded the same
        // way.
        RecipeExpander.Result flat = RecipeExpander.expand(List.of(
                entry(stack(Items.OAK_PLANKS), 10),
                entry(stack(Items.OAK_PLANKS), 13),
                entry(stack(Items.TORCH), 8)), level);
        assertSameTotals(helper, "三根原料汇总 vs 平铺", materials, flat.rawMaterials());
        // Each planks root rounds up on its own: 3 + 4 = 7 logs, whereas one merged root of 23
        // would need only ceil(23/4) = 6.
        helper.assertTrue(amountOf(materials, stack(Items.OAK_LOG)) >= 7,
                "两个木板根（10+13）至少需要 3+4=7 原木，实际 " + describe(materials));

        // 被分解的节点（非前端）不得计入原料清单
        int decomposedChecked = 0;
        // Every node that isn't a front node has been broken into children, so its item must not
        // appear as a material.
        for (RecipeTree.Node n : bp.tree().allNodes()) {
            if (isFrontNode(n)) continue;
            decomposedChecked++;
            assertAbsent(helper, materials, n.item,
                    "被分解的节点 " + RecipeUtils.itemId(n.item.getItem()) + "#" + n.id + "（有子节点，不该按原料计）");
        }
        // At least one decomposed node must be checked, or the absence loop above would pass
        // without checking anything.
        helper.assertTrue(decomposedChecked >= 1,
                "至少要有一个被分解的节点，否则「缺席」断言是空的（退化）");

        // 前端节点必须出现在原料清单里，且量 >= n.amount
        int frontChecked = 0;
        // Front nodes are the points where expansion stops, so each must appear in the materials
        // map.
        for (RecipeTree.Node n : bp.tree().allNodes()) {
            if (!isFrontNode(n)) continue;
            frontChecked++;
            // Uses >= because other front nodes with the same item add to the same total.
            helper.assertTrue(amountOf(materials, n.item) >= n.amount,
                    "前端节点必须出现在原料清单里：" + RecipeUtils.itemId(n.item.getItem())
                            + "#" + n.id + " 需要 " + n.amount + "，实际 " + describe(materials));
        }
        // Fewer than three front nodes would mean the trees barely expanded, which weakens every
        // check in this test.
        helper.assertTrue(frontChecked >= 3, "至少应有 3 个前端节点，实际 " + frontChecked + "（断言退化）");

        // 火把下的煤/木炭叶子：原料清单里的数量必须与叶子一致
        RecipeTree.Node coalish = childOtherThan(torch, Items.STICK);
        // The coal-type leaf under torch has no other source in this blueprint, so its total must
        // match the leaf exactly.
        helper.assertTrue(coalish != null && amountOf(materials, coalish.item) == coalish.amount,
                "原料清单应含煤/木炭且数量与叶子一致，实际 " + describe(materials)
                        + " | 树：\n" + describeTree(bp.tree()));

        helper.succeed();
    }

    /**
     * 前端节点：非根且被切断的节点；或原料、叶子、被截断的节点。
     */
    private static boolean isFrontNode(RecipeTree.Node n) {
        // A cut non-root node stops expansion whatever children it keeps; a cut root falls through
        // to the raw, leaf and truncated checks.
        if (!n.isRoot() && n.cut) return true;
        return n.raw || n.children.isEmpty() || n.truncated;
    }

    /** 断言某物品不在清单里。*/
    private static void assertAbsent(GameTestHelper h, Map<ItemStack, Integer> map,
                                     ItemStack key, String what) {
        // An absent item sums to 0 in amountOf, so this also passes when the item sits under no
        // key at all.
        h.assertTrue(amountOf(map, key) == 0,
                what + "不应出现在原料清单里，实际 " + describe(map));
    }

// ─────────────────────────── 画布操作：删 / 改 ───────────────────────────

    /**
     * setAmount 只改数量、不重算子树；数量 0/负/超上限都被夹回合法区间。
     */
    @GameTest(template = "empty")
    public static void setAmountClampsWithoutRecomputing(GameTestHelper helper) {
        Level level = helper.getLevel();

        TargetBlueprint bp = TargetBlueprint.empty();
        // Planks expand to a log child, giving a child whose amount can be watched for changes.
        RecipeTree.Node root = bp.addTarget(stack(Items.OAK_PLANKS), 10, level);
        helper.assertTrue(root != null && !root.children.isEmpty(), "木板应展开出原木子节点");
        RecipeTree.Node child = root.children.get(0);
        // Saved so that later amount changes to the root can be shown to leave the child as it
        // was.
        int childAmount = child.amount; // 记住子节点数量，事后验没有重算

        // 夹底：0 / 负 → 下限 1
        bp.setAmount(root, 0);
        // Zero is lifted to the lower bound 1.
        helper.assertTrue(root.amount == 1, "0 应被夹到下限 1，实际 " + root.amount);
        // Negative input takes the same lower bound as zero.
        bp.setAmount(root, -5);
        helper.assertTrue(root.amount == 1, "负数应被夹到下限 1，实际 " + root.amount);

        // 夹顶：超大值 → 上限 999999
        bp.setAmount(root, Integer.MAX_VALUE);
        // Integer.MAX_VALUE is capped at 999999 rather than wrapping or being stored as given.
        helper.assertTrue(root.amount == 999999,
                "超大值应被夹到上限 999999，实际 " + root.amount);

        // setAmount 不重算子树：子节点数量与引用原样不动
        helper.assertTrue(child.amount == childAmount,
                "setAmount 不得重算子树（子节点数量被改了：" + childAmount + " → " + child.amount + "）");
        // Compared by reference: the child list must still hold the same node object, not a
        // rebuilt equal one.
        helper.assertTrue(root.children.get(0) == child, "setAmount 不得替换子节点引用");

        helper.succeed();
    }

    /**
     * removeRoot/removeNode：
     * <ul>
     *   <li>非根不能当根删；</li>
     *   <li>删根/节点后树结构、节点数、成品清单同步；</li>
     *   <li>null 与重复删必须返回 false。</li>
     * </ul>
     */
    @GameTest(template = "empty")
    public static void removeRootAndNodeKeepTreeConsistent(GameTestHelper helper) {
        Level level = helper.getLevel();
        TargetBlueprint bp = TargetBlueprint.empty();
        RecipeTree.Node planks = bp.addTarget(stack(Items.OAK_PLANKS), 10, level);
        RecipeTree.Node torch = bp.addTarget(stack(Items.TORCH), 8, level);
        helper.assertTrue(planks != null && torch != null, "两个目标产物都应创建成功");

        // 非根删除被拒：火把下的木棍不是根
        RecipeTree.Node stick = childOf(torch, Items.STICK);
        // The torch recipe is expected to yield a stick child; the rest of this test depends on
        // it.
        helper.assertTrue(stick != null, "火把下应有木棍");
        // removeRoot refuses a node that has a parent, even though the node is in the tree.
        helper.assertTrue(!bp.removeRoot(stick), "非根节点不能当根删");
        // Both removal methods must return false on null instead of throwing.
        helper.assertTrue(!bp.removeRoot(null) && !bp.removeNode(null), "null 必须安全返回 false");

        // 删中间节点：整枝摘除 + 同步
        int before = bp.tree().nodeCount();
        // Measured before removal; the size includes the stick node itself and all its
        // descendants.
        int stickSubtree = RecipeTree.subtreeSizeOf(stick);
        // removeNode accepts a non-root node and removes its whole branch.
        helper.assertTrue(bp.removeNode(stick), "删中间节点应成功");
        // The removed node is fully unlinked: its parent link is cleared and it is gone from the
        // parent's children.
        helper.assertTrue(stick.parent == null, "被删节点必须与父节点断开");
        helper.assertTrue(!torch.children.contains(stick), "被删节点必须从父节点的 children 里摘掉");
        // The node count drops by exactly the removed subtree size, so no other nodes are lost.
        helper.assertTrue(bp.tree().nodeCount() == before - stickSubtree,
                "节点数应减少 " + stickSubtree + "：" + before + " → " + bp.tree().nodeCount());
        // 重复删须被拒
        helper.assertTrue(!bp.removeNode(stick), "重复删同一个节点必须返回 false（幂等）");

        // 删根：整枝摘除 + 成品清单同步
        helper.assertTrue(bp.removeRoot(planks), "删根应成功");
        // Removing one of two roots leaves one.
        helper.assertTrue(bp.rootCount() == 1, "删掉一个根后应剩 1 个，实际 " + bp.rootCount());
        // After removal, rootOf must not find the removed item even by value.
        helper.assertTrue(bp.rootOf(stack(Items.OAK_PLANKS)) == null, "被删的根不应再被 rootOf 找到");
        helper.assertTrue(bp.rootOf(stack(Items.TORCH)) == torch, "另一个根必须原样保留");
        // The products map must reflect the removal at once, with only the torch root's amount
        // left.
        helper.assertTrue(bp.products().size() == 1
                        && amountOf(bp.products(), stack(Items.TORCH)) == torch.amount,
                "删根后成品清单应只剩火把，实际 " + describe(bp.products()));
        // All consistency checks passed, so the test ends here.
        helper.succeed();
    }

// ─────────────────────────── 包装：of / fromSubtree ───────────────────────────

    /** of 包装现有树：引用而非拷贝、不重排 id、不重新布局；null / 空树安全。 */
    @GameTest(template = "empty")
    public static void ofWrapsExistingTreeWithoutTouchingIt(GameTestHelper helper) {
        // 手工造一棵树并写入特殊 id 与坐标，包装后检查它们未被改动
        RecipeTree tree = RecipeTree.forTest();
        // The tree is built by hand, with no recipe lookup, so the exact shape and values are
        // known.
        RecipeTree.Node root = tree.createNode(stack(Items.OAK_PLANKS), 4, 0);
        RecipeTree.Node leaf = tree.createNode(stack(Items.OAK_LOG), 1, 1);
        // The raw flag is set by hand, because no expansion runs to set it.
        leaf.raw = true;
        // Both directions of the link are set, since nothing here adds the child automatically.
        root.children.add(leaf);
        leaf.parent = root;
        // Registers the root so the tree, and later the blueprint, can see it.
        tree.addRoot(root);
        // Unusual id and coordinates make any renumbering or relayout by of() visible; renumbering
        // would reset the id to 0.
        root.id = 42;
        root.x = 77f;
        root.y = 88f;

        // of() receives the very tree built above, not a copy.
        TargetBlueprint bp = TargetBlueprint.of(tree);
        helper.assertTrue(bp.tree() == tree, "of() 必须直接包装同一棵树，不许复制");
        helper.assertTrue(bp.rootCount() == 1 && bp.roots().get(0) == root, "of() 应找回同一个根");
        // The id must stay 42, which shows of() did not renumber.
        helper.assertTrue(root.id == 42, "of() 不得重排 id（reassignIds 会把它改成 0）");
        helper.assertTrue(root.x == 77f && root.y == 88f, "of() 不得重新布局（坐标被改成了 " + root.x + "," + root.y + "）");
        helper.assertTrue(amountOf(bp.products(), stack(Items.OAK_PLANKS)) == 4,
                "包装后成品清单应可用，实际 " + describe(bp.products()));
        // The raw leaf's amount of 1 is counted directly as one log, with no recipe rounding.
        helper.assertTrue(amountOf(bp.materials(), stack(Items.OAK_LOG)) == 1,
                "包装后原料清单应可用，实际 " + describe(bp.materials()));

        // 安全：null / 空树必须得空蓝图
        TargetBlueprint fromNull = TargetBlueprint.of(null);
        // of(null) must still return a usable blueprint, not null.
        helper.assertTrue(fromNull != null && fromNull.isEmpty(), "of(null) 必须返回可用的空蓝图");
        // A tree with no roots must also give the empty-blueprint behaviour.
        TargetBlueprint fromEmpty = TargetBlueprint.of(RecipeTree.forTest());
        helper.assertTrue(fromEmpty != null && fromEmpty.isEmpty(), "of(空树) 必须返回空蓝图语义");

        // fromSubtree 的 null / 空树安全
        helper.assertTrue(TargetBlueprint.fromSubtree(null).isEmpty()
                && TargetBlueprint.fromSubtree(RecipeTree.forTest()).isEmpty(),
                "fromSubtree 对 null / 空树必须返回空蓝图");

        // Both of() and fromSubtree() passed the null and empty-tree checks.
        helper.succeed();
    }

}
