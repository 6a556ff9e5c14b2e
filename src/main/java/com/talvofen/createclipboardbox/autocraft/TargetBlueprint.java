/*
 * Keeps a recipe tree whose roots are the target products and applies edits to it. Structural
 * edits (adding a target, removing a root or any node) all end by renumbering ids and laying the
 * tree out again. setAmount only clamps a node's count. recomputeSubtree re-expands that node's
 * subtree at the new count, then walks up the parent chain and raises each ancestor to the recipe
 * multiple its children need. The roots view wraps the tree's own roots list, so changes made
 * through the tree show up in it.
 */
package com.talvofen.createclipboardbox.autocraft;

import com.talvofen.createclipboardbox.CreateClipboardBox;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.level.Level;

/**
 * 目标蓝图：目标产物容器（{@link #roots() 目标产物列表}）+ 数量联动。
 *
 *   - 多目标容器：{@link #addTarget 新增目标（不覆盖已有）}、
 *     {@link #removeRoot 删除某产物（连带子树）}、{@link #products} 聚合总览；
 *   - 数量联动：{@link #setAmount} 改数量后，{@link #recomputeSubtree}
 *     重算该节点子树，并自下而上把每个父节点至少升到
 *     「满足其所有子原料」所需的配方倍数（只升不降）；
 *   - {@link #rootOf} 按产物查对应根节点。
 *
 * 数据唯一来源是 {@link #tree()}。
 */
public final class TargetBlueprint {

    /**
     * Lower bound used by clampAmount.
     */
    public static final int MIN_AMOUNT = 1;
    /** 数量上限。 */
    public static final int MAX_AMOUNT = 999_999;
    /** 一组 = 一满堆叠。 */
    public static final int GROUP_SIZE = 64;
    /** 无法证明父节点所需数量时的返回值。 */
    private static final int UNPROVABLE = -1;

    /**
     * The blueprint's only data; every query and edit reads or mutates this tree in place.
     */
    private final RecipeTree tree;
    /** 根列表的只读视图（与 tree.roots() 同一 List）缓存，避免每次新包装。 */
    private final List<RecipeTree.Node> rootsView;

    private TargetBlueprint(RecipeTree tree) {
        this.tree = tree;
        // Wraps the list from roots() once, and removeRoot removes from that same list, so both
        // rely on roots() returning the tree's live list rather than a copy.
        this.rootsView = Collections.unmodifiableList(tree.roots());
    }

    /** 空蓝图（未选目标）。 */
    public static TargetBlueprint empty() {
        return new TargetBlueprint(new RecipeTree());
    }

    /** 由已有子树构建蓝图并重新布局；空树返回空蓝图 */
    public static TargetBlueprint fromSubtree(RecipeTree subtree) {
        // A null or rootless subtree gives a new empty tree, not the one passed in.
        if (subtree == null || subtree.roots().isEmpty()) return empty();
        TargetBlueprint bp = new TargetBlueprint(subtree);
        // Depths and coordinates must be current before the blueprint is drawn.
        bp.fitRoots();
        return bp;
    }

    /** 直接包裹已有树（不重新布局） */
    public static TargetBlueprint of(RecipeTree tree) {
        if (tree == null) return empty();
        return new TargetBlueprint(tree);
    }

    // ===== 查询 =====

    /** 目标产物列表（只读） */
    public List<RecipeTree.Node> roots() {
        return rootsView;
    }

    public int rootCount() {
        return tree.roots().size();
    }

    public boolean isEmpty() {
        return tree.roots().isEmpty();
    }

    public RecipeTree tree() {
        return tree;
    }

    /** 按产物身份查首个对应根节点，无则 null */
    public RecipeTree.Node rootOf(ItemStack item) {
        if (item == null || item.isEmpty()) return null;
        for (RecipeTree.Node r : tree.roots()) {
            // Roots are never merged, so the same item can head several roots; the earliest in
            // list order wins.
            if (RecipeUtils.isSame(r.item, item)) return r;
        }
        return null;
    }

    /** 目标产物聚合（同产物合并数量；总览用） */
    public Map<ItemStack, Integer> products() {
        // Groups roots by item key and keeps first-seen order, e.g. roots A×3, B×2, A×5 give {A:8,
        // B:2}.
        Map<RecipeUtils.StackKey, Integer> acc = new LinkedHashMap<>();
        for (RecipeTree.Node r : tree.roots()) {
            acc.merge(RecipeUtils.key(r.item), r.amount, Integer::sum);
        }
        Map<ItemStack, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<RecipeUtils.StackKey, Integer> e : acc.entrySet()) {
            out.put(e.getKey().output(), e.getValue());
        }
        return out;
    }

    /** 原料清单（树的前沿，以 cut 节点为界） */
    public Map<ItemStack, Integer> materials() {
        return tree.frontList(n -> n.cut);
    }

    // ===== 多目标操作 =====

    /**
     * 添加目标产物（不覆盖已有）：新建一棵展开子树作为新根。
     * 失败（无配方、展开异常等）返回 null。
     */
    public RecipeTree.Node addTarget(ItemStack item, int amount, Level level) {
        if (item == null || item.isEmpty() || level == null) return null;
        // Clamped first, so 0 becomes 1 and 2_000_000 becomes 999_999.
        int wanted = clampAmount(amount);
        RecipeTree fresh;
        try {
            // Expanded into a separate tree; on a runtime exception it logs, returns null and
            // leaves the blueprint unchanged.
            fresh = RecipeExpander.expandSubtree(item, wanted, level, null, null);
        } catch (RuntimeException ex) {
            CreateClipboardBox.LOGGER.warn("[CCB-BP] 新建目标产物展开失败：{}", ex.toString());
            return null;
        }
        if (fresh == null || fresh.roots().isEmpty()) return null;
        // Only the first root is moved over; the rest of the fresh tree is used just for its
        // truncated flag.
        RecipeTree.Node newRoot = fresh.roots().remove(0); // 分离，挂为新根
        tree.addRoot(newRoot);
        // Runs after addRoot so a rescan of all nodes includes the new root.
        mergeTruncated(fresh);
        finishStructuralEdit();
        return newRoot;
    }

    /**
     * 删除某产物根（连带子树）。不是当前根则不删。
     * 返回是否实际删除。
     */
    public boolean removeRoot(RecipeTree.Node root) {
        if (root == null) return false;
        // Removes by reference; a different root for the same item stays, and a node that is not a
        // root returns false.
        if (!removeIdentity(tree.roots(), root)) return false;
        root.parent = null;
        finishStructuralEdit();
        return true;
    }

    /**
     * 删除任意节点（连带子树）：根节点等价 {@link #removeRoot}；子节点从其父下移除。
     * 父因此无子时标 raw=true。返回是否实际删除。
     */
    public boolean removeNode(RecipeTree.Node node) {
        if (node == null) return false;
        if (node.isRoot()) return removeRoot(node);
        RecipeTree.Node parent = node.parent;
        if (parent == null) return false;
        if (!removeIdentity(parent.children, node)) return false;
        node.parent = null;
        // A parent left with no children is marked raw, i.e. treated as a raw material.
        if (parent.children.isEmpty()) parent.raw = true;
        finishStructuralEdit();
        return true;
    }

    /** 结构改动后的收尾：重排编号 + 重新布局 */
    private void finishStructuralEdit() {
        tree.reassignIds();
        fitRoots();
    }

    // ===== 数量联动 =====

    /** 设某产物数量（钳到 MIN_AMOUNT..MAX_AMOUNT），不主动联动（由调用方按需 recomputeSubtree） */
    public void setAmount(RecipeTree.Node node, int amount) {
        if (node == null) return;
        // Clamps only; no parent or child amounts change here.
        node.amount = clampAmount(amount);
    }

    /** 重算深度并重新布局全部根 */
    public void fitRoots() {
        // Depths go first because the layout derives each node's y from its depth; the width cache
        // is cleared because the structure may have changed.
        tree.recomputeDepthFromRoots();
        TreeLayout.invalidateCache();
        TreeLayout.layout(tree.roots());
    }

    /**
     * 自下而上联动：子树按目标数量重算后，沿祖先链把每个父升到「覆盖全部
     * 子原料」的最小配方倍数（只升不降）；无法证明所需数量的祖先跳过。
     *
     * @return 被抬升数量的祖先个数（0=无需联动）
     */
    public int recomputeSubtree(RecipeTree.Node node, int desiredAmount, Level level) {
        if (node == null || level == null) return 0;
        int wanted = clampAmount(desiredAmount);
        // Saved so a failed re-expansion can restore the old count.
        int previous = node.amount;
        if (node.children.isEmpty()) {
            // A childless node just takes the new count, but its ancestors are still checked
            // below.
            node.amount = wanted; // 叶：无下游，无需展开
        } else {
            node.amount = wanted;
            RecipeTree fresh;
            try {
                // Rebuilds the node's whole subtree from scratch for the wanted amount.
                fresh = RecipeExpander.expandSubtree(node.item, wanted, level, null, null);
            } catch (RuntimeException ex) {
                // Rolls the amount back; no ancestor is touched and 0 is returned.
                node.amount = previous;
                CreateClipboardBox.LOGGER.warn("[CCB-BP] 子树重算失败（数量已回滚）：{}", ex.toString());
                return 0;
            }
            // An empty expansion is treated like a failure and also rolls back.
            if (fresh == null || fresh.roots().isEmpty()) { node.amount = previous; return 0; }
            applyFreshSubtree(node, fresh);
            mergeTruncated(fresh);
        }
        // 自下而上：每个祖先至少覆盖其全部子原料
        RegistryAccess regs = level.registryAccess();
        // Recipes are fetched once and reused for every ancestor on the way up.
        List<CraftingRecipe> recipes = RecipeUtils.getCraftingRecipes(level.getRecipeManager());
        int bumped = 0;
        for (RecipeTree.Node p = node.parent; p != null; p = p.parent) {
            // Stays -1 for a parent with no children, so that parent is skipped.
            int need = -1;
            boolean provable = true;
            for (RecipeTree.Node c : p.children) {
                int required = requiredParentAmount(p, c, recipes, regs);
                // One child with no provable requirement skips this whole ancestor, but the walk
                // continues to its parent.
                if (required == UNPROVABLE) { provable = false; break; }
                need = Math.max(need, required);
            }
            if (!provable || need < 0) continue; // 无法证明覆盖 ⇒ 不抬升此祖先，继续向上
            // Capped so a derived need never exceeds the amount range.
            if (need > MAX_AMOUNT) need = MAX_AMOUNT;
            // The walk stops at the first ancestor that already has enough; ancestors above it are
            // not checked.
            if (p.amount >= need) break; // 已够：再上去只会更够
            // Example: parent recipe yields 4, uses 2 of the child per craft, child needs 9, so
            // ceil(9/2)=5 crafts and need 20; a parent at 12 is raised to 20.
            p.amount = need;
            bumped++;
        }
        return bumped;
    }

    /** 用展开结果替换该节点的子节点，并同步配方索引与 cycle/raw/truncated 标记 */
    private void applyFreshSubtree(RecipeTree.Node node, RecipeTree fresh) {
        RecipeTree.Node freshRoot = fresh.roots().get(0);
        tree.replaceChildren(node, freshRoot.children);
        node.recipeIndex = freshRoot.recipeIndex;
        node.cycle = freshRoot.cycle;
        // Raw when the new expansion left no children or marked its root raw.
        node.raw = node.children.isEmpty() || freshRoot.raw;
        // The node's flag takes the whole fresh tree's truncation state.
        node.truncated = fresh.truncated();
    }

    /** 更新树的截断标记：fresh 已截断则置真，否则按树内节点重算 */
    private void mergeTruncated(RecipeTree fresh) {
        // A truncated expansion forces true; otherwise every node is rescanned so the flag can
        // also clear.
        if (fresh != null && fresh.truncated()) tree.setTruncated(true);
        else tree.setTruncated(anyNodeTruncated());
    }

    /** 树内是否还有 truncated 节点 */
    private boolean anyNodeTruncated() {
        for (RecipeTree.Node n : tree.allNodes()) if (n.truncated) return true;
        return false;
    }

    /**
     * 父节点要满足某个子原料的数量时，父至少需要的数量：
     * ⌈子数量 / 每次配方该原料用量⌉ × 父配方产出。
     * 找不到父的配方 ⇒ UNPROVABLE。
     */
    private static int requiredParentAmount(RecipeTree.Node parent, RecipeTree.Node child,
                                            List<CraftingRecipe> recipes, RegistryAccess regs) {
        CraftingRecipe recipe = recipeOf(parent, recipes, regs);
        if (recipe == null || child == null) return UNPROVABLE;
        // At least 1, so a zero-count result never zeroes the requirement.
        int resultCount = Math.max(1, recipe.getResultItem(regs).getCount());
        Map<RecipeUtils.StackKey, Integer> perCell = RecipeUtils.mergeRecipeCells(recipe,
                RecipeUtils.getPreferredItemsForPlanning());
        Integer perCellAmount = perCell.get(RecipeUtils.key(child.item));
        // If the child's item is not among the recipe cells, one unit per craft is assumed.
        int k = perCellAmount == null ? 1 : Math.max(1, perCellAmount);
        // Ceiling division, e.g. child 7 with k 3 gives 3 crafts.
        int times = (child.amount + k - 1) / k;
        return times * resultCount;
    }

    private static CraftingRecipe recipeOf(RecipeTree.Node parent, List<CraftingRecipe> recipes,
                                           RegistryAccess regs) {
        // A negative recipe index means no recipe can be checked, so the caller treats it as
        // unprovable.
        if (parent == null || parent.recipeIndex < 0 || recipes == null || regs == null) return null;
        List<CraftingRecipe> candidates = RecipeUtils.findRecipes(recipes, parent.item, regs);
        // An index past the current candidate list yields null, as does a recipe whose result
        // differs from the node item.
        if (parent.recipeIndex >= candidates.size()) return null;
        // 校验候选配方的产物与节点物品一致
        CraftingRecipe candidate = candidates.get(parent.recipeIndex);
        return candidate != null
                && ItemStack.isSameItemSameComponents(candidate.getResultItem(regs), parent.item)
                ? candidate : null;
    }

    private static int clampAmount(int amount) {
        return Math.max(MIN_AMOUNT, Math.min(MAX_AMOUNT, amount));
    }

    /** 按引用移除（身份判定；同产物不同节点只移目标） */
    private static boolean removeIdentity(List<RecipeTree.Node> list, RecipeTree.Node target) {
        // Reference equality; only the first match is removed.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == target) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }
}
