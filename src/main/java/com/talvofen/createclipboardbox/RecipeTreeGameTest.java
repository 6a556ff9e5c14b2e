/*
 * Runs GameTest checks on the recipe tree that recipe expansion records, comparing it with the
 * flat expansion result, and on the tree's cut, visibility, signature, layout and record-store
 * behaviour. Tests that use live expansion call RecipeExpander.expand on the test level and
 * capture the tree through the static tree listener. expandWithTree installs that listener and
 * puts the previous one back in a finally block, so no listener carries over into other tests.
 * Cut, signature, layout and store tests use hand-built trees from RecipeTree.forTest, with parent
 * and child links set on both sides before addRoot. All quantity comparisons go through amountOf,
 * which matches stacks by item and components rather than by map key.
 */
package com.talvofen.createclipboardbox;

import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.talvofen.createclipboardbox.autocraft.RecipeExpander;
import com.talvofen.createclipboardbox.autocraft.RecipeTree;
import com.talvofen.createclipboardbox.autocraft.RecipeUtils;
import com.talvofen.createclipboardbox.autocraft.TreeLayout;
import com.talvofen.createclipboardbox.client.tree.TreeRecordStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 合成树（RecipeTree）的 GameTest 防护网。
 *
 * <p>这里守三组不变量：</p>
 * <ol>
 *   <li><b>采集不影响展开</b>：{@code RecipeExpander} 增加记录器后，平铺产出必须与之前逐项相同。</li>
 *   <li><b>树与平铺一致</b>：{@code RecipeTree.frontList()} 必须与 {@code Result.rawMaterials()} 同总量。</li>
 *   <li><b>剪断契约</b>：剪断改变前端清单，但 {@code frontList()} 必须是其投影，二者同源不可漂移。</li>
 * </ol>
 *
 * <p>全程只构造 {@code ItemStack}，不进入 Menu、不走网络。</p>
 */
@GameTestHolder("createclipboardbox")
@PrefixGameTestTemplate(false)
public class RecipeTreeGameTest {

    // ------------------------------------------------------------------
    // 工具方法
    // ------------------------------------------------------------------

    private static ClipboardEntry entry(ItemStack icon, int amount) {
        // Each entry gets the same literal label, so only the display item and its amount differ
        // between entries fed to the expander.
        return new ClipboardEntry(false, Component.literal("test"))
                .displayItem(icon, amount);
    }

    /** 在清单中取某物品的总量（同一物品可能出现多条）。 */
    private static int amountOf(Map<ItemStack, Integer> map, ItemStack key) {
        // The maps are keyed by ItemStack instances, so a direct lookup by a freshly built stack
        // would not find a match. Instead every entry whose item and components equal the key's is
        // summed. For example, two separate oak_log keys holding 2 and 1 give 3.
        int total = 0;
        for (Map.Entry<ItemStack, Integer> e : map.entrySet()) {
            if (ItemStack.isSameItemSameComponents(e.getKey(), key)) total += e.getValue();
        }
        return total;
    }

    /**
     * Copies the key set into a list so the caller can compare how many stack keys each map holds
     * before comparing amounts.
     */
    private static List<ItemStack> keysOf(Map<ItemStack, Integer> map) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack k : map.keySet()) out.add(k);
        return out;
    }

    /** 断言两张清单总量完全一致。 */
    private static void assertSameTotals(GameTestHelper h, String what,
                                         Map<ItemStack, Integer> a, Map<ItemStack, Integer> b) {
        // The count of distinct stack keys is checked first, so a map with an extra item fails
        // here even when the shared items match. Both maps are printed to help diagnose a failure.
        List<ItemStack> ka = keysOf(a), kb = keysOf(b);
        h.assertTrue(ka.size() == kb.size(),
                what + "：种类数不一致 " + ka.size() + " vs " + kb.size()
                        + " | A=" + describe(a) + " B=" + describe(b));
        // Amounts are compared only for A's keys, each summed across matching stacks in both maps.
        // For example, A {log=3} against B {log=3} passes, and B {log=4} fails with "3 vs 4".
        for (ItemStack k : ka) {
            int va = amountOf(a, k), vb = amountOf(b, k);
            h.assertTrue(va == vb, what + "：" + k.getItem() + " 数量不一致 " + va + " vs " + vb);
        }
    }

    /**
     * Builds a one-line dump such as "{<id>=3 <id>=8 }" from RecipeUtils.itemId and the counts,
     * used only inside failure messages.
     */
    private static String describe(Map<ItemStack, Integer> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<ItemStack, Integer> e : map.entrySet()) {
            sb.append(RecipeUtils.itemId(e.getKey().getItem())).append('=')
                    .append(e.getValue()).append(' ');
        }
        return sb.append('}').toString();
    }

    /** 用 setTreeListener 包裹一次展开，返回采集到的合成树（并还原监听器）。 */
    private static RecipeTree expandWithTree(List<ClipboardEntry> entries, GameTestHelper helper) {
        // A one-element array lets the lambda store the tree, because a local captured by a lambda
        // must be effectively final. If the listener is never called, the slot stays null and null
        // is returned.
        final RecipeTree[] holder = new RecipeTree[1];
        // The listener keeps the last tree it receives, replacing any earlier one from the same
        // expand call.
        var prev = RecipeExpanderListenerSwap.swap(t -> holder[0] = t);
        // The flat Result from this expand call is thrown away; only the tree captured through the
        // listener is returned.
        try {
            RecipeExpander.expand(entries, helper.getLevel());
        } finally {
            // Restoring in finally means an exception thrown inside expand still leaves the
            // earlier listener in place for later tests.
            RecipeExpanderListenerSwap.restore(prev);
        }
        return holder[0];
    }

    /** 包装：展开前后切换并还原监听器，避免相互串扰（监听器为 static，可跨测试残留）。 */
    private static final class RecipeExpanderListenerSwap {
        /**
         * Returns the listener that was installed before the swap; the caller must hand it to
         * restore once the expansion is done.
         */
        static java.util.function.Consumer<RecipeTree> swap(java.util.function.Consumer<RecipeTree> next) {
            // 读取当前监听器，set 前先记录
            java.util.function.Consumer<RecipeTree> prev = RecipeExpander.treeListenerForTest();
            // The old listener is read on the line above, before this call overwrites it, so the
            // earlier value can still be returned.
            RecipeExpander.setTreeListener(next);
            return prev;
        }
        /**
         * Passing null is allowed here and simply puts back a state in which no listener was
         * installed.
         */
        static void restore(java.util.function.Consumer<RecipeTree> prev) {
            RecipeExpander.setTreeListener(prev);
        }
    }

    // ==================================================================
    // A. 采集不影响展开
    // ==================================================================

    @GameTest(template = "empty")
    public static void treeMirrorsFlatResult(GameTestHelper helper) {
        // Mixes a craftable item, a raw item and a second craftable item, so both the raw and the
        // expanded paths feed the front list.
        List<ClipboardEntry> entries = List.of(
                entry(new ItemStack(Items.OAK_PLANKS), 10),  // 有合成：→ 原木
                entry(new ItemStack(Items.IRON_INGOT), 5),   // 原料
                entry(new ItemStack(Items.BREAD), 1)         // 有合成：三小麦
        );

        // The flat result comes from a separate expand call made with whatever listener is
        // currently installed. The tree comes from a second call on the same entries.
        RecipeExpander.Result flat = RecipeExpander.expand(entries, helper.getLevel());
        RecipeTree tree = expandWithTree(entries, helper);

        // A null tree means the listener was never invoked, and every later assertion would throw
        // rather than report.
        helper.assertTrue(tree != null, "监听器未被调用：树为 null");

        // With no predicate, frontList must hold exactly the same item kinds and totals as the
        // flat raw-materials map.
        Map<ItemStack, Integer> fromTree = tree.frontList();
        assertSameTotals(helper, "树前端清单 vs 平铺结果", fromTree, flat.rawMaterials());

        helper.assertTrue(!tree.roots().isEmpty(), "树必须有根节点");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void recorderDoesNotChangeFlatResult(GameTestHelper helper) {
        List<ClipboardEntry> entries = List.of(
                entry(new ItemStack(Items.OAK_PLANKS), 37),
                entry(new ItemStack(Items.STICK), 9),
                entry(new ItemStack(Items.CHEST), 2)
        );

        // The current listener is saved so the finally block can restore it whatever the two
        // expansions do.
        var prev = RecipeExpander.treeListenerForTest();
        try {
            // 关闭记录器：记录平铺
            RecipeExpander.setTreeListener(null);
            // With a null listener, this run serves as the baseline for the flat result.
            RecipeExpander.Result without = RecipeExpander.expand(entries, helper.getLevel());

            // 打开记录器
            RecipeExpander.setTreeListener(t -> { /* 忽略 */ });
            // A no-op listener switches recording on without using the tree, so any difference
            // from the baseline could only come from recording itself.
            RecipeExpander.Result with = RecipeExpander.expand(entries, helper.getLevel());

            // Both the raw-material totals and the skipped value must match between the run with
            // recording and the run without.
            assertSameTotals(helper, "带/不带记录器", with.rawMaterials(), without.rawMaterials());
            helper.assertTrue(with.skipped() == without.skipped(), "skipped 必须一致");
        } finally {
            // Restored even when an assertion throws, so later tests see the listener state they
            // started with.
            RecipeExpander.setTreeListener(prev);
        }
        helper.succeed();
    }

    // ==================================================================
    // B. 沿路径向上取整的算术
    // ==================================================================

    @GameTest(template = "empty")
    public static void ceilArithmeticAlongPath(GameTestHelper helper) {
        List<ClipboardEntry> entries = List.of(
                entry(new ItemStack(Items.OAK_PLANKS), 10)
        );

        // A single entry keeps the flat result down to the oak_log line that the ceiling
        // arithmetic produces.
        RecipeExpander.Result flat = RecipeExpander.expand(entries, helper.getLevel());
        // 1 原木 → 4 木板，所以 10 木板需 ceil(10/4)=3 份配方，即 3 原木
        int logsFlat = amountOf(flat.rawMaterials(), new ItemStack(Items.OAK_LOG));
        helper.assertTrue(logsFlat == 3,
                "平铺应为 oak_log x3，实际 " + logsFlat);

        // 同一算术在树里也必须成立
        RecipeTree tree = expandWithTree(entries, helper);
        // The tree's front list must round up in the same way, giving 3 logs for 10 planks.
        int logsTree = amountOf(tree.frontList(), new ItemStack(Items.OAK_LOG));
        helper.assertTrue(logsTree == 3,
                "树应为 oak_log x3，实际 " + logsTree);

        // 结构确认：根（木板） → 子应有原木
        RecipeTree.Node root = tree.roots().get(0);
        // Assumes the planks entry is the first root. Its first child must carry the already
        // rounded recipe count, 3, not the fractional 10/4 = 2.5.
        helper.assertTrue(root.children.size() >= 1, "根应展开出子节点");
        helper.assertTrue(root.children.get(0).amount == 3,
                "子节点量应为 3，实际 " + root.children.get(0).amount);
        helper.succeed();
    }

    // ==================================================================
    // C. 原料判定 + 死循环守卫
    // ==================================================================

    @GameTest(template = "empty")
    public static void rawFlagsAndCycle(GameTestHelper helper) {
        // 纯原料入口
        RecipeTree ironTree = expandWithTree(
                List.of(entry(new ItemStack(Items.IRON_INGOT), 5)), helper);
        // A root built from a raw entry must carry the raw flag, so the expansion stops at it.
        RecipeTree.Node ironRoot = ironTree.roots().get(0);
        helper.assertTrue(ironRoot.raw, "铁锭应标记为原料");

        // 线：树与平铺结果必须一致
        List<ClipboardEntry> stringEntries = List.of(entry(new ItemStack(Items.STRING), 8));
        // For string, the tests check two things: the tree and the flat result must agree, and the
        // flat result must list 8 string.
        RecipeExpander.Result flat = RecipeExpander.expand(stringEntries, helper.getLevel());
        RecipeTree stringTree = expandWithTree(stringEntries, helper);

        // Both sides must agree on every kind and total, not just on string.
        assertSameTotals(helper, "线（环）", stringTree.frontList(), flat.rawMaterials());
        // 线应直接列出 8 根
        int flatString = amountOf(flat.rawMaterials(), new ItemStack(Items.STRING));
        helper.assertTrue(flatString == 8, "线的平铺结果应为 8，实际 " + flatString);
        helper.succeed();
    }

    // ==================================================================
    // D. 前端聚合：同物品多父项合并
    // ==================================================================

    @GameTest(template = "empty")
    public static void frontListMergesSameItemAcrossBranches(GameTestHelper helper) {
        // 木板 和 木棍 都需要原木：树的 frontList 应合并同物品，且与平铺一致。
        List<ClipboardEntry> entries = List.of(
                entry(new ItemStack(Items.OAK_PLANKS), 4),
                entry(new ItemStack(Items.STICK), 4)
        );
        // Both entries reach oak_log in the flat result. The tree's merged count is then checked
        // against that total.
        RecipeExpander.Result flat = RecipeExpander.expand(entries, helper.getLevel());
        RecipeTree tree = expandWithTree(entries, helper);

        Map<ItemStack, Integer> treeTotals = tree.frontList();
        // amountOf adds together every oak_log key, so the count holds even if the front list
        // keeps more than one stack key for logs.
        int logs = amountOf(treeTotals, new ItemStack(Items.OAK_LOG));
        helper.assertTrue(logs == amountOf(flat.rawMaterials(), new ItemStack(Items.OAK_LOG)),
                "合并计数必须与平铺一致：tree=" + logs
                        + " flat=" + amountOf(flat.rawMaterials(), new ItemStack(Items.OAK_LOG)));
        // Rules out the case where both sides agree on zero logs, which would pass the equality
        // check above.
        helper.assertTrue(logs >= 1, "原木数量应 ≥1");
        helper.succeed();
    }

    // ==================================================================
    // E. 剪断契约
    // ==================================================================
    //
    // 这组用「构造树后人工标 cut」方式测剪断逻辑本身，避免依赖真实展开路径。

    /** 构造一个最小三层树：根 → 中 → 两个叶，叶为原料。 */
    private static RecipeTree syntheticTree() {
        // Each call returns a new, separate tree, so a test can mutate its copy without affecting
        // the others.
        return RecipeTreeFixture.build();
    }

    @GameTest(template = "empty")
    public static void cutReplacesSubtree(GameTestHelper helper) {
        // In the fixture, the root is oak_planks ×4, its one child is oak_log ×2, and that node
        // has two raw leaves, iron ×3 and gold ×1.
        RecipeTree t = syntheticTree();
        RecipeTree.Node root = t.roots().get(0);
        RecipeTree.Node mid = root.children.get(0);

        // Before any cut, the front list holds the two raw leaves, iron and gold, as two kinds.
        helper.assertTrue(t.frontList().size() == 2, "初始应为 2 种原料，实际 " + t.frontList().size());

        // Cutting the middle node should stop expansion at it, so its two leaves no longer count.
        t.setCut(mid, true);
        // The predicate marks cut nodes as stopping points, giving one kind: oak_log at its own
        // amount of 2.
        Map<ItemStack, Integer> cut = t.frontList(n -> n.cut);
        helper.assertTrue(cut.size() == 1, "剪断后应只剩 1 种，实际 " + cut.size());
        // The cut node must appear with its own demand, 2, and not with any amount taken from its
        // leaves.
        helper.assertTrue(amountOf(cut, mid.item) == mid.amount,
                "剪断项应按自身需求量保留");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void cutIsReversible(GameTestHelper helper) {
        RecipeTree t = syntheticTree();
        RecipeTree.Node mid = t.roots().get(0).children.get(0);
        // The baseline is taken with the same cut predicate before any cut is made, so both sides
        // of the later comparison are computed in the same way.
        Map<ItemStack, Integer> before = t.frontList(n -> n.cut);

        // Cutting and then uncutting the same node must leave the front list exactly as it was
        // before.
        t.setCut(mid, true);
        t.setCut(mid, false);

        // Totals are compared by item, so the check still passes if the restored list holds
        // different stack instances.
        assertSameTotals(helper, "恢复后", t.frontList(n -> n.cut), before);
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void cutClearsDescendantCuts(GameTestHelper helper) {
        // 上层剪断取代下层：下层的剪断标记必须被清除，避免取消上层后下层错误残留。
        RecipeTree t = syntheticTree();
        RecipeTree.Node mid = t.roots().get(0).children.get(0);
        RecipeTree.Node leaf = mid.children.get(0);

        // A leaf is cut first, so there is an existing cut inside mid's subtree.
        t.setCut(leaf, true);
        helper.assertTrue(leaf.cut, "前置：子节点已被剪断");
        // Cutting an ancestor must clear the cut flag of every node below it.
        t.setCut(mid, true);
        helper.assertTrue(!leaf.cut, "剪断父节点时必须清除其子树内已有的剪断标记");

        // 恢复父节点，清单正常展开，无残留剪断
        t.setCut(mid, false);
        helper.assertTrue(!leaf.cut, "恢复父节点后子节点不应仍是剪断态");
        // cutCount counts the cut flags set across the whole tree. Zero here shows that neither
        // the mid cut nor the leaf cut remains.
        helper.assertTrue(t.cutCount() == 0, "此时不应有任何剪断标记，实际 " + t.cutCount());
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void rootCannotBeCut(GameTestHelper helper) {
        RecipeTree t = syntheticTree();
        RecipeTree.Node root = t.roots().get(0);
        Map<ItemStack, Integer> before = t.frontList(n -> n.cut);
        // setCut on a root must leave its cut flag false and the front list unchanged.
        t.setCut(root, true);
        helper.assertTrue(!root.cut, "根节点不可被剪断");
        // The front list is compared as well as the flag, so a cut applied through another route
        // would also fail the test.
        assertSameTotals(helper, "根剪断 no-op", t.frontList(n -> n.cut), before);
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void signatureStableAndDistinct(GameTestHelper helper) {
        // Two separately built trees with the same structure and amounts must produce equal
        // signature strings.
        String a1 = syntheticTree().signature();
        String a2 = syntheticTree().signature();
        helper.assertTrue(a1.equals(a2), "同结构指纹必须相同");

        // 改一个数量 → 指纹必不同
        RecipeTree other = syntheticTree();
        // Changes only the iron leaf's amount from 3 to 999. The signature must then change, so
        // amounts are part of the signature.
        other.roots().get(0).children.get(0).children.get(0).amount = 999;
        helper.assertTrue(!a1.equals(other.signature()), "数量不同 → 指纹必须不同");
        helper.succeed();
    }

    /** 手工构造的夹具树，避免依赖真实合成路径。 */
    private static final class RecipeTreeFixture {
        static RecipeTree build() {
            // forTest gives an empty tree; createNode's third argument is given as 0, 1 and 2 down
            // the three levels.
            RecipeTree t = RecipeTree.forTest();
            // root: 木板 ×4
            RecipeTree.Node root = t.createNode(new ItemStack(Items.OAK_PLANKS), 4, 0);
            // The raw flag is set by hand on every node, because no expansion runs to set it.
            root.raw = false;
            // mid: 原木 ×2
            RecipeTree.Node mid = t.createNode(new ItemStack(Items.OAK_LOG), 2, 1);
            mid.raw = false;
            // leaves (raw): 铁锭×3, 金锭×1
            RecipeTree.Node leaf1 = t.createNode(new ItemStack(Items.IRON_INGOT), 3, 2);
            // Only the two bottom nodes are raw, so they are what the front list shows when
            // nothing is cut.
            leaf1.raw = true;
            RecipeTree.Node leaf2 = t.createNode(new ItemStack(Items.GOLD_INGOT), 1, 2);
            leaf2.raw = true;
            // Parent and child links are set on both sides. The cut, visibility and front-list
            // walks in these tests rely on children, and the fixture also fills in parent.
            mid.children.add(leaf1); mid.children.add(leaf2);
            leaf1.parent = mid; leaf2.parent = mid;
            root.children.add(mid); mid.parent = root;
            // The root is registered only after its subtree is complete, so roots() returns a
            // fully linked tree.
            t.addRoot(root);
            return t;
        }
    }

    // ==================================================================
    // F. 前端清单 = 后端剪断投影
    // ==================================================================

    @GameTest(template = "empty")
    public static void frontListMatchesPredicateVersion(GameTestHelper helper) {
        // The no-argument frontList must equal the predicate form with a never-true predicate, so
        // the front list is the projection with no cuts.
        RecipeTree t = syntheticTree();
        assertSameTotals(helper, "frontList() vs frontList(no-cut)",
                t.frontList(), t.frontList(n -> false));
        helper.succeed();
    }

    // ==================================================================
    // G. 布局
    // ==================================================================

    @GameTest(template = "empty")
    public static void layoutNoOverlapSameDepth(GameTestHelper helper) {
        // 断言：同一层所有节点，左右区间互不重叠
        RecipeTree t = wideTree();
        // The layout cache is cleared first, so this run does not depend on layouts done by
        // earlier tests.
        TreeLayout.invalidateCache();
        TreeLayout.layout(t.roots());

        // Every pair of nodes is compared once (j > i), and only pairs at the same depth are
        // checked.
        List<RecipeTree.Node> all = t.allNodes();
        for (int i = 0; i < all.size(); i++) {
            for (int j = i + 1; j < all.size(); j++) {
                RecipeTree.Node a = all.get(i), b = all.get(j);
                if (a.depth != b.depth) continue;
                // Each node spans from left(n) to left(n) + NODE horizontally.
                float aL = TreeLayout.left(a), aR = TreeLayout.left(a) + TreeLayout.NODE;
                float bL = TreeLayout.left(b), bR = TreeLayout.left(b) + TreeLayout.NODE;
                // The 0.01 margin means two boxes that only touch at an edge, such as [0,16] and
                // [16,32], do not count as overlapping.
                boolean overlap = (aL < bR - 0.01f) && (bL < aR - 0.01f);
                helper.assertTrue(!overlap, "同层节点重叠：id=" + a.id + "[" + aL + "," + aR
                        + "] vs id=" + b.id + "[" + bL + "," + bR + "]");
            }
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void layoutLayersDoNotOverlap(GameTestHelper helper) {
        // 断言：各层纵向位置由深度决定，上下层不重叠
        RecipeTree t = wideTree();
        TreeLayout.invalidateCache();
        TreeLayout.layout(t.roots());
        // 逐节点验证 y 与其深度一致（同深度同 y）
        for (RecipeTree.Node n : t.allNodes()) {
            // The expected y is PADDING plus depth times LEVEL_GAP plus a fixed 12.0 offset. Nodes
            // at the same depth therefore share one y, and each level below is exactly LEVEL_GAP
            // lower.
            helper.assertTrue(Math.abs(n.y - (TreeLayout.PADDING + n.depth * TreeLayout.LEVEL_GAP + 12.0f)) < 0.01f,
                    "节点纵向坐标必须由深度唯一决定（id=" + n.id + "）");
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void layoutParentCenteredOverChildren(GameTestHelper helper) {
        // 断言：父节点 x 必须位于其所有子节点 x 的区间内
        RecipeTree t = wideTree();
        TreeLayout.invalidateCache();
        TreeLayout.layout(t.roots());
        for (RecipeTree.Node n : t.allNodes()) {
            if (n.children.isEmpty()) continue;
            // Starts from the widest possible range, so the first child sets both min and max.
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            for (RecipeTree.Node c : n.children) {
                min = Math.min(min, c.x);
                max = Math.max(max, c.x);
            }
            // The parent's x must lie between its leftmost and rightmost child x, allowing a 0.01
            // float margin on each side.
            helper.assertTrue(n.x >= min - 0.01f && n.x <= max + 0.01f,
                    "父节点 x=" + n.x + " 未落在子节点区间 [" + min + "," + max + "] 内（id=" + n.id + "）");
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void layoutDeterministic(GameTestHelper helper) {
        // 断言：同一棵树布局两次，坐标完全一致（缓存/纯函数性）
        RecipeTree t1 = wideTree();
        // Two separately built but identical trees, each laid out after its own cache clear, must
        // get identical coordinates.
        RecipeTree t2 = wideTree();
        TreeLayout.invalidateCache();
        TreeLayout.layout(t1.roots());
        TreeLayout.invalidateCache();
        TreeLayout.layout(t2.roots());
        // Nodes are compared by list index, which assumes allNodes returns both identical trees in
        // the same order.
        List<RecipeTree.Node> a = t1.allNodes(), b = t2.allNodes();
        helper.assertTrue(a.size() == b.size(), "两棵树节点数应一致");
        for (int i = 0; i < a.size(); i++) {
            helper.assertTrue(Math.abs(a.get(i).x - b.get(i).x) < 0.01f
                            && Math.abs(a.get(i).y - b.get(i).y) < 0.01f,
                    "第 " + i + " 个节点坐标不一致：" + a.get(i).x + "," + a.get(i).y
                            + " vs " + b.get(i).x + "," + b.get(i).y);
        }
        // 绝对坐标非负
        for (RecipeTree.Node n : a) {
            // Neither left nor top may be negative, so the layout never places a node above or to
            // the left of the origin.
            helper.assertTrue(TreeLayout.left(n) >= 0 && TreeLayout.top(n) >= 0,
                    "节点坐标必须非负（id=" + n.id + "）");
        }
        helper.succeed();
    }

    /** 构造一个较宽的树以验证无重叠：根 → 5 父 → 10 叶。 */
    private static RecipeTree wideTree() {
        // The result has 16 nodes: 1 root, 5 middle nodes and 3+1+2+1+3 = 10 leaves.
        RecipeTree t = RecipeTree.forTest();
        RecipeTree.Node root = t.createNode(new ItemStack(Items.CRAFTING_TABLE), 2, 0);
        // Middle nodes with 1 to 3 leaves each make the subtrees different widths, which tests
        // both the spacing and the centring.
        int[] leafCounts = {3, 1, 2, 1, 3}; // 不同宽度以拉开子树
        for (int i = 0; i < leafCounts.length; i++) {
            // The middle amounts 1 to 5 make otherwise identical oak_planks nodes differ from one
            // another.
            RecipeTree.Node mid = t.createNode(new ItemStack(Items.OAK_PLANKS), i + 1, 1);
            mid.parent = root; root.children.add(mid);
            for (int k = 0; k < leafCounts[i]; k++) {
                // Leaf amounts restart at 1 under each middle node.
                RecipeTree.Node leaf = t.createNode(new ItemStack(Items.IRON_INGOT), k + 1, 2);
                leaf.raw = true; leaf.parent = mid; mid.children.add(leaf);
            }
        }
        t.addRoot(root);
        return t;
    }

    // ==================================================================
    // H. TreeRecordStore —— 最大10条·去重·最新前置
    // ==================================================================

    @GameTest(template = "empty")
    public static void storeKeepsTenNewestFirst(GameTestHelper helper) {
        // A new store per test keeps the record counts in these checks independent of other tests.
        TreeRecordStore store = new TreeRecordStore();
        // 塞 11 条：id 1..11，各自节点内容不同
        for (int i = 0; i < 11; i++) {
            // Tree n has n leaves and root amount n, so each of the 11 trees has different content
            // and none is dropped as a duplicate.
            store.add(treeWithLeafAmount(i + 1));
        }
        // After 11 adds, the store keeps only 10 records.
        helper.assertTrue(store.size() == 10, "应只保留 10 条，实际 " + store.size());
        // 最新（id 11）应在最前，最旧（id 1）应被挤掉
        RecipeTree newest = store.get(0).tree;
        // Index 0 must be the last tree added (n = 11), so records are kept newest first.
        helper.assertTrue(leafAmount(newest) == 11,
                "最新记录应在最前（期望 11，实际 " + leafAmount(newest) + "）");
        // id=1 已被淘汰
        for (int i = 0; i < store.size(); i++) {
            // Every remaining record is checked, so the test fails wherever the oldest tree (n =
            // 1) may have ended up.
            helper.assertTrue(leafAmount(store.get(i).tree) != 1, "最旧的记录应已被挤掉");
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void storeDedupesIdenticalTree(GameTestHelper helper) {
        // Three trees with different content are added first, giving a store of 3 records with n =
        // 3 at the front.
        TreeRecordStore store = new TreeRecordStore();
        // 三条不同
        store.add(treeWithLeafAmount(1));
        store.add(treeWithLeafAmount(2));
        store.add(treeWithLeafAmount(3));
        helper.assertTrue(store.size() == 3, "前置：应有 3 条");
        // 再加一条与 id=1 相同内容的新树
        store.add(treeWithLeafAmount(1));
        // Re-adding content equal to the n = 1 tree must not add a fourth record, even though it
        // is a new tree object.
        helper.assertTrue(store.size() == 3,
                "相同内容不应新增记录，实际 " + store.size());
        // 且最新那条应被提到最前
        helper.assertTrue(leafAmount(store.get(0).tree) == 1,
                "相同内容应被提到最前（期望 1，实际 " + leafAmount(store.get(0).tree) + "）");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void storeIgnoresEmptyTree(GameTestHelper helper) {
        TreeRecordStore store = new TreeRecordStore();
        // add returns null for a null tree; the next line checks the same for a tree with no
        // roots.
        helper.assertTrue(store.add(null) == null, "null 树不应入列表");
        // An empty tree from forTest has no roots, so nothing should be added and the store stays
        // empty.
        helper.assertTrue(store.add(RecipeTree.forTest()) == null, "空树不应入列表");
        helper.assertTrue(store.isEmpty(), "列表应仍为空");
        // clear on a store that is already empty must leave it empty without throwing.
        store.clear();
        helper.assertTrue(store.isEmpty(), "clear 后应为空");
        helper.succeed();
    }

    // ==================================================================
    // I. 可见性（剪断后子孙不渲染，但自身保留）
    // ==================================================================

    @GameTest(template = "empty")
    public static void visibleNodesRespectCut(GameTestHelper helper) {
        // In the fixture, visibility is counted over the 4 nodes: root, mid and two leaves.
        RecipeTree t = syntheticTree();
        RecipeTree.Node mid = t.roots().get(0).children.get(0);

        // 无剪断时：根 + mid + 2 叶 = 4 个可见
        int all = t.visibleNodes().size();
        // With nothing cut, all 4 nodes are visible.
        helper.assertTrue(all == 4, "前置：无剪断时 4 个节点可见（根+中间+2 叶），实际 " + all);

        // Cutting mid hides both leaves but keeps mid itself visible: 4 - 2 = 2.
        t.setCut(mid, true);
        // 剪断中间节点后：其下的叶不可见，mid 自身仍显示以便后续恢复 → 根 + mid = 2
        helper.assertTrue(t.visibleNodes().size() == 2,
                "剪断中间节点后只应剩 2 个可见（根+中间），实际 " + t.visibleNodes().size());
        // 中间节点自身还在（cut 为 true 但仍被返回，便于操作）
        boolean midVisible = t.visibleNodes().stream().anyMatch(n -> n.id == mid.id);
        helper.assertTrue(midVisible, "被剪断的节点自身必须仍然可见（便于再点恢复）");

        // Uncutting restores the count to the original 4.
        t.setCut(mid, false);
        // Compared with the count saved before the cut, not with a fixed 4.
        helper.assertTrue(t.visibleNodes().size() == all, "恢复后可见节点数回到原值");
        helper.succeed();
    }

    // ==================================================================
    // 工具：带 n 个叶子的树（用于 H 的识别与最新置顶）
    // ==================================================================

    private static RecipeTree treeWithLeafAmount(int n) {
        // Builds a two-level tree whose content, and so its identity in the store, depends only on
        // n.
        RecipeTree t = RecipeTree.forTest();
        // The root amount is n, which leafAmount reads back when n is 1.
        RecipeTree.Node root = t.createNode(new ItemStack(Items.CRAFTING_TABLE), n, 0);
        for (int i = 0; i < n; i++) {
            // Leaf amounts run 1 to n, so the first leaf always has amount 1.
            RecipeTree.Node leaf = t.createNode(new ItemStack(Items.IRON_INGOT), i + 1, 1);
            leaf.raw = true;
            leaf.parent = root;
            root.children.add(leaf);
        }
        t.addRoot(root);
        return t;
    }

    /** 取回构造时的 n（前提：树由 treeWithLeafAmount 构造）。 */
    private static int leafAmount(RecipeTree t) {
        // Reads the first root and its first leaf, so the tree must have at least one root with at
        // least one child.
        RecipeTree.Node root = t.roots().get(0);
        RecipeTree.Node leaf = root.children.get(0);
        // For a tree built with n leaves, children.size() is n and the first leaf's amount is 1.
        // When n = 1 the two match and root.amount (1) is returned; for n = 3 they differ (3 vs 1)
        // and children.size(), 3, is returned. Either way the result is n.
        return root.children.size() == leaf.amount ? root.amount : root.children.size();
    }

    // ==================================================================
    // Z. 存储入口自动布局
    // ==================================================================

    @GameTest(template = "empty")
    public static void storeLayoutsTreeOnAdd(GameTestHelper helper) {
        // A tree with 3 leaves gives 4 visible nodes.
        TreeRecordStore store = new TreeRecordStore();
        store.add(treeWithLeafAmount(3));

        // The newest record sits at index 0, so this is the tree just added.
        TreeRecordStore.Record rec = store.get(0);
        helper.assertTrue(rec != null, "记录应已入库");
        // 入库后树应已有 x/y 坐标（非全 0）
        List<RecipeTree.Node> nodes = rec.tree.visibleNodes();
        // The tree must have the root plus 3 leaves, so the spread check below has several x
        // values to compare.
        helper.assertTrue(nodes.size() >= 4, "前置：应有根 + 3 叶，实际 " + nodes.size());
        // If any node has a non-zero x or y, add has laid the tree out. A tree that was never laid
        // out would have every coordinate at zero.
        boolean anyNonZero = false;
        for (RecipeTree.Node n : nodes) if (n.x != 0 || n.y != 0) anyNonZero = true;
        helper.assertTrue(anyNonZero, "入库时必须已完成布局（坐标不能全是 0）");
        // 节点应有不同 x（分得开）
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        // A positive gap between the smallest and largest x shows the nodes were spread out
        // horizontally, not stacked at one x.
        for (RecipeTree.Node n : nodes) { minX = Math.min(minX, n.x); maxX = Math.max(maxX, n.x); }
        helper.assertTrue(maxX - minX > 0, "同层节点必须横向分开，实际跨度 " + (maxX - minX));
        helper.succeed();
    }

    private static final Map<String, String> ORDER_GUARD = new LinkedHashMap<>();
}
