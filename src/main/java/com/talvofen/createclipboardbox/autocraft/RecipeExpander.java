/*
 * Expands clipboard entries into the base materials needed to craft them, using a depth-first
 * search over crafting recipes. Each item tries its candidate recipes in order and recurses into
 * every ingredient. If an ingredient is already on the current ancestor path, that candidate is
 * aborted and undone before the next one is tried. Items with no recipe, items for which
 * RecipeUtils.isForcedRaw holds, and items past the depth or node budget become raw materials.
 * When a RecipeTreeBuilder is supplied, each expansion pushes a frame that is committed or
 * discarded in step with the search, so the recorded tree shows only the recipes actually chosen.
 */
package com.talvofen.createclipboardbox.autocraft;

import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.talvofen.createclipboardbox.CreateClipboardBox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

/**
 * 边栏展开引擎：把剪贴板条目递归拆解到最底层原材料（路径防环的 DFS），
 * 可选地同时用 {@link RecipeTreeBuilder} 记录完整配方树。
 */
public class RecipeExpander {

    /** 递归深度上限：超过即把该物品当作原材料端。 */
    private static final int MAX_DEPTH = 20;
    /** 单次 {@link #expand} 的展开预算（{@code --budget[0]} 在 {@link #expandItem} 中递减）。 */
    private static final int MAX_NODES = 200_000;

    /**
     * 测试钩子：若非 null，则 {@link #expand(List, Level)} 会把记录的配方树交给它。不影响 {@link Result}。
     */
    private static volatile Consumer<RecipeTree> treeListener;

    /** {@link #expandSubtree} 的展开预算。 */
    public static final int SUBTREE_MAX_NODES = 20_000;

    /** 展开结果：最终原材料（合并后）与被跳过的条目数。 */
    public record Result(Map<ItemStack, Integer> rawMaterials, int skipped) {}

    private RecipeExpander() {}

    /** 设置（或传 null 清除）测试用配方树观察者。 */
    public static void setTreeListener(Consumer<RecipeTree> listener) {
        treeListener = listener;
    }

    /** 读取当前观察者（仅测试用，无副作用）。 */
    public static Consumer<RecipeTree> treeListenerForTest() {
        return treeListener;
    }

    /**
     * 展开剪贴板条目为最底层原材料。跳过 checked、空图标或 amount≤0 的条目。
     * 仅当注册了测试观察者时才记录配方树并交给它。
     */
    public static Result expand(List<ClipboardEntry> entries, Level level) {
        // The volatile field is read once into a local, so a concurrent setTreeListener(null)
        // cannot clear it between the check and the call.
        Consumer<RecipeTree> listener = treeListener;
        if (listener == null) {
            // 无观察者：不记录树。
            return expand(entries, level, null);
        }
        // A fresh builder is used per call, so the listener receives a tree holding only this
        // call's roots.
        RecipeTreeBuilder rec = RecipeTreeBuilder.create();
        Result result = expand(entries, level, rec);
        try {
            // The listener runs only after expansion has finished, so the result is computed the
            // same way with or without a listener.
            listener.accept(rec.tree());
        } catch (RuntimeException ex) {
            // 观察者出错不影响展开结果。
            CreateClipboardBox.LOGGER.warn("[CCB-TREE] 记录配方树失败（不影响展开）：{}", ex.toString());
        }
        return result;
    }

    /**
     * 展开剪贴板条目；{@code rec} 非 null 时同时记录配方树，每个未勾选条目对应一个树根。
     */
    public static Result expand(List<ClipboardEntry> entries, Level level, RecipeTreeBuilder rec) {
        RecipeUtils.ensureCreativeIngredients(level.registryAccess());
        RecipeManager rm = level.getRecipeManager();
        RegistryAccess regs = level.registryAccess();
        List<CraftingRecipe> recipes = RecipeUtils.getCraftingRecipes(rm);

        // Totals are keyed by RecipeUtils.key so equal items from different entries merge.
        // LinkedHashMap keeps first-seen order, and the result map preserves it.
        Map<RecipeUtils.StackKey, Integer> totals = new LinkedHashMap<>();
        int skipped = 0;
        // 所有条目共用一份展开预算。
        int[] budget = new int[]{MAX_NODES};
        for (ClipboardEntry e : entries) {
            // Skipped entries only raise the skipped count and never get a tree root.
            if (e.checked || e.icon.isEmpty() || e.itemAmount <= 0) { skipped++; continue; }
            // The path and sub map are fresh for each entry. The cycle check therefore only sees
            // ancestors within one entry's tree, and an entry's materials join totals only after
            // its whole expansion returns. The budget is a one-element array so every recursive
            // call decrements the same counter.
            List<ItemStack> path = new ArrayList<>();
            Map<RecipeUtils.StackKey, Integer> sub = new LinkedHashMap<>();
            ItemStack cycle = expandItem(e.icon, e.itemAmount, recipes, regs, sub, path, 0, budget, rec,
                    /* order= */ null, /* forcedFirst= */ null);
            // 树根本身被循环打断时，把它自身计为原材料。
            if (cycle != null) {
                // Failed candidates leave nothing in sub because their trial maps are discarded,
                // so without this line the entry's demand would vanish from the result.
                sub.merge(RecipeUtils.key(e.icon), e.itemAmount, Integer::sum);
                if (rec != null) rec.addRawRoot(e.icon, e.itemAmount);
            }
            sub.forEach((k, v) -> totals.merge(k, v, Integer::sum));
        }
        Map<ItemStack, Integer> result = new LinkedHashMap<>();
        for (var en : totals.entrySet()) {
            // StackKey.output() supplies the ItemStack used as the key for each merged item.
            result.put(en.getKey().output(), en.getValue());
        }
        return new Result(result, skipped);
    }

    /**
     * 局部子树展开：以 {@code target} 为唯一根执行与 {@link #expand} 相同的路径防护 DFS，
     * 可选强制首配方。展开不出子项时根作为原材料节点。
     *
     * @param prefs       优先原料；为 null 时用默认规划偏好
     * @param forcedFirst 若非 null 且能产出 {@code target}，则根节点优先尝试它
     */
    public static RecipeTree expandSubtree(ItemStack target, int amount, Level level,
                                           List<String> prefs, CraftingRecipe forcedFirst) {
        RecipeUtils.ensureCreativeIngredients(level.registryAccess());
        RecipeManager rm = level.getRecipeManager();
        RegistryAccess regs = level.registryAccess();
        List<CraftingRecipe> recipes = RecipeUtils.getCraftingRecipes(rm);
        RecipeTreeBuilder rec = RecipeTreeBuilder.create();
        Map<RecipeUtils.StackKey, Integer> sub = new LinkedHashMap<>();
        List<ItemStack> path = new ArrayList<>();
        // The subtree gets its own smaller budget, separate from MAX_NODES.
        int[] budget = new int[]{SUBTREE_MAX_NODES};
        ItemStack cycle = expandItem(target, amount, recipes, regs, sub, path, 0, budget, rec, prefs, forcedFirst);
        // The root frame is discarded when expansion ends in a propagated cycle, which leaves no
        // roots. addRawRoot then supplies one, flagged as both raw and cycle.
        if (cycle != null || rec.tree().roots().isEmpty()) {
            // 子树必须总有一个根。
            rec.addRawRoot(target, amount);
        }
        // Rolled-back and discarded frames consumed ids and left gaps. Renumbering in preorder
        // makes the ids dense from 0 and resets nodeCount to the nodes actually in the tree.
        rec.tree().reassignIds();
        return rec.tree();
    }

    /** 候选配方是否直接产出 {@code target}。 */
    private static boolean produces(CraftingRecipe r, ItemStack target, RegistryAccess regs) {
        // Item and components are compared but the output count is not; a null recipe is rejected
        // rather than dereferenced.
        if (r == null) return false;
        return ItemStack.isSameItemSameComponents(r.getResultItem(regs), target);
    }

    /**
     * 核心递归：把 {@code target} 拆解到原材料并累积进 {@code sub}，{@code builder} 非 null 时同时记录树。
     * 若 {@code target} 已在祖先路径上，返回它表示循环打断；调用方据此放弃当前配方并尝试下一个。
     */
    private static ItemStack expandItem(ItemStack target, int amount, List<CraftingRecipe> recipes,
                                        RegistryAccess regs, Map<RecipeUtils.StackKey, Integer> sub,
                                        List<ItemStack> path, int depth, int[] budget,
                                        RecipeTreeBuilder builder,
                                        List<String> order, CraftingRecipe forcedFirst) {
        // This check runs before push, so hitting a cycle creates no frame and no tree node. The
        // returned item tells the ancestors which node closed the loop.
        if (containsInPath(path, target)) return target;
        RecipeTreeBuilder.Frame frame = (builder == null) ? null : builder.push(target, amount, depth);
        RecipeUtils.StackKey id = RecipeUtils.key(target);

        // 深度或预算用尽：当作原材料端。
        if (depth > MAX_DEPTH || --budget[0] <= 0) {
            // Reaching here means either the depth exceeded MAX_DEPTH (depths 0 through 20 still
            // expand) or the decrement took the budget to zero. Because of short-circuit
            // evaluation, over-deep items do not charge the budget. Budget spent on expansions
            // that are later rolled back is never refunded.
            sub.merge(id, amount, Integer::sum);
            popRaw(frame, builder);
            return null;
        }

        // 强制原材料：不再下钻。
        if (RecipeUtils.isForcedRaw(target)) {
            sub.merge(id, amount, Integer::sum);
            popRaw(frame, builder);
            return null;
        }

        // Candidates are tried in the order findRecipes returns them. The first one that expands
        // without a cycle is used, and later ones are never compared against it.
        List<CraftingRecipe> candidates = RecipeUtils.findRecipes(recipes, target, regs);
        if (candidates.isEmpty()) {
            // 无配方：原材料端。
            sub.merge(id, amount, Integer::sum);
            popRaw(frame, builder);
            return null;
        }
        // 根节点把强制首配方排到候选最前。
        if (depth == 0 && forcedFirst != null && produces(forcedFirst, target, regs)
                && candidates.contains(forcedFirst)) {
            // The list is copied first so the one returned by findRecipes stays unchanged. This
            // reordering happens only at depth 0, and only when the forced recipe is already among
            // the candidates.
            candidates = new ArrayList<>(candidates);
            candidates.remove(forcedFirst);
            candidates.add(0, forcedFirst);
        }

        // The item is added only after the raw checks, so raw terminals never sit on the path.
        // Every exit below removes it again.
        path.add(target);
        // 依次尝试候选配方；某个原料撞上循环就撤销该配方的子树并回溯到下一个。
        ItemStack cycleEntry = null;
        boolean selfCycle = false;  // 是否有候选因 target 自身成环而失败
        for (int ci = 0; ci < candidates.size(); ci++) {
            CraftingRecipe r = candidates.get(ci);
            // The floor of 1 keeps the division below from dividing by a zero-count result.
            int outCount = Math.max(1, r.getResultItem(regs).getCount());
            // Ceiling division: an amount of 10 with outCount 4 gives 3 crafts, which can
            // overproduce.
            int times = (amount + outCount - 1) / outCount;
            // Gives per-craft ingredient counts keyed per item, after applying preferences: order
            // when it is given, the planning defaults otherwise.
            Map<RecipeUtils.StackKey, Integer> perCell = RecipeUtils.mergeRecipeCells(r,
                    (order == null ? RecipeUtils.getPreferredItemsForPlanning() : order));
            // This candidate's materials collect here and reach sub only if every ingredient
            // succeeds, so a failed candidate leaves no partial counts.
            Map<RecipeUtils.StackKey, Integer> trialSub = new LinkedHashMap<>();
            // Records how many children the frame held before this candidate, for use by rollback.
            int savedMark = (builder == null) ? 0 : builder.mark(frame);
            boolean ok = true;
            for (var cell : perCell.entrySet()) {
                // For example, 3 crafts of an ingredient used twice per craft needs 6.
                int need = times * cell.getValue();
                // forcedFirst is passed as null so it applies only at the root.
                ItemStack childCycle = expandItem(cell.getKey().output(), need, recipes, regs, trialSub, path,
                        depth + 1, budget, builder, order, null);
                if (childCycle != null) { cycleEntry = childCycle; ok = false; break; }
            }
            if (ok) {
                trialSub.forEach((k, v) -> sub.merge(k, v, Integer::sum));
                path.remove(path.size() - 1);
                // ci becomes the committed node's recipeIndex, recording which candidate
                // succeeded.
                if (builder != null) builder.pop(frame, true, ci);
                return null;
            }
            // Drops the child nodes this candidate committed and returns their count to the tree's
            // node budget.
            if (builder != null) builder.rollback(frame, savedMark);
            // A cycle back to this very item marks it as self-cyclic; cycles that lead to higher
            // ancestors are left for those ancestors to handle.
            if (ItemStack.isSameItemSameComponents(cycleEntry, target)) selfCycle = true;
        }
        // cycleEntry is non-null here, because the loop only ends without returning after every
        // candidate has failed, and each failure sets it. It holds the entry from the last
        // failure.
        path.remove(path.size() - 1);
        // 所有候选都失败：若环回到自身，则本节点记为原材料端（带循环标记）。
        if (selfCycle) {
            // If any candidate looped back to this item, the item counts as raw, even if other
            // candidates failed on cycles to ancestors.
            sub.merge(id, amount, Integer::sum);
            if (builder != null) builder.setCycle(frame);
            popRaw(frame, builder);
            return null;
        }
        // The failed frame is discarded together with its collected children, and the parent then
        // abandons its own current candidate.
        if (builder != null) builder.pop(frame, false);
        return cycleEntry;  // 把循环打断上抛给父节点。
    }

    /** 祖先路径环：{@code target} 已在从根到此的路径上。 */
    private static boolean containsInPath(List<ItemStack> path, ItemStack target) {
        for (ItemStack p : path) {
            // Only item and components must match and count is ignored, so the same item at any
            // amount on the path counts as a cycle.
            if (ItemStack.isSameItemSameComponents(p, target)) return true;
        }
        return false;
    }

    /** 把帧标为原材料端并提交。 */
    private static void popRaw(RecipeTreeBuilder.Frame frame, RecipeTreeBuilder builder) {
        if (builder == null) return;
        builder.setRaw(frame);
        builder.pop(frame, true);
    }
}
