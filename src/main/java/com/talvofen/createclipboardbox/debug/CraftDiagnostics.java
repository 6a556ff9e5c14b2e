/*
 * Simulates crafting an item against a copy of the available stock, walking its recipe tree
 * depth-first and recording each item that neither stock nor a recipe can cover, without crafting
 * anything. explain copies the stock map and starts walk with a shared visiting stack for cycle
 * detection and a one-element budget array that every expanding call decrements. walk deducts
 * stock as it consumes it, so sibling branches compete for the same units. record keeps only the
 * first shortfall per item id, and toLines turns the list into at most limit text lines.
 */
package com.talvofen.createclipboardbox.debug;

import com.talvofen.createclipboardbox.autocraft.RecipeUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;

/**
 * 无法合成时的"为什么"诊断：沿配方树向下走，记录每个被需要但库存不足、又无法靠配方补足的物品。
 *
 * <p>只做模拟，不制作。物品出现在自己的展开链里时按缺口记录。
 * 纯函数 + 递归 + 硬预算（深度与节点数）。</p>
 */
public final class CraftDiagnostics {

    /** 递归节点硬上限。 */
    public static final int MAX_NODES = 20_000;
    /**
     * Depth is compared with >, so levels 0 to 20 expand normally and a call at depth 21 is
     * recorded as truncated unless stock alone covers it.
     */
    private static final int MAX_DEPTH = 20;

    private CraftDiagnostics() {}

    /** 一处缺口：物品 id、显示名、翻译键、需要/现有数量，以及是否因深度或预算耗尽而截断。 */
    public record Shortfall(String itemId, String itemName, String descId, int needed, int available, boolean truncated) {
        /**
         * 这一处至少欠几个（最少为 1）。
         */
        public int deficit() {
            // With needed 10 and available 4 this gives 6. The floor of 1 keeps every recorded
            // shortfall owing something, including the catch fallback in explain, which reports
            // available 0.
            return Math.max(1, needed - available);
        }

        @Override
        public String toString() {
            return itemId + " 需要 " + needed + "，实际只有 " + available + "（缺 " + deficit() + "）"
                    + (truncated ? " [深度受限，可能还有更深的原因]" : "");
        }
    }

    /**
     * 沿配方树找出缺口：返回库存不够、又造不出来的物品，同一物品只报一次。
     */
    public static List<Shortfall> explain(ItemStack item, int needed,
                                          Map<RecipeUtils.StackKey, Integer> inputTotal,
                                          List<CraftingRecipe> recipes, RegistryAccess regs,
                                          Set<String> forcedRaw, List<String> preferredItems) {
        List<Shortfall> out = new ArrayList<>();
        // A null or empty item, or a non-positive count, yields an empty list rather than an
        // error.
        if (item == null || item.isEmpty() || needed <= 0) return out;
        Deque<String> visiting = new ArrayDeque<>();
        int[] budget = {MAX_NODES}; // 单元素箱：递归调用共享并递减
        // walk's boolean result is dropped here. Callers learn the outcome only from whether the
        // returned list is empty.
        try {
            // 在副本上逐枝扣减库存：同一原料被多个分支需要时不重复计入
            walk(item, needed, new HashMap<>(inputTotal), recipes, regs, forcedRaw, preferredItems, null, 0, visiting, budget, out);
        } catch (Throwable t) {
            // 诊断不该影响主路径；出错时整体当一处未知缺口兜底
            out.add(new Shortfall(CraftDebugLog.itemId(item), CraftDebugLog.safeName(item),
                    item.getDescriptionId(), needed, 0, true));
        }
        return out;
    }

    /**
     * @param inherited 父链传下来的配方模式，可为 null。
     * @return 库存加上可合成的部分能否满足 needed。
     */
    private static boolean walk(ItemStack item, int needed,
                                 Map<RecipeUtils.StackKey, Integer> inputTotal,
                                 List<CraftingRecipe> recipes, RegistryAccess regs,
                                 Set<String> forcedRaw, List<String> preferredItems, String inherited,
                                 int depth, Deque<String> visiting, int[] budget, List<Shortfall> out) {
        String id = CraftDebugLog.itemId(item);

        // 原料直取：库存 ≥ 需要 → 够了（并扣掉用量）
        int have = inputTotal.getOrDefault(RecipeUtils.key(item), 0);
        // Stock is checked before the depth and budget limits, so an item that is in stock
        // succeeds even past those limits.
        if (have >= needed) {
            inputTotal.put(RecipeUtils.key(item), have - needed);
            return true;
        }

        // The || short-circuits, so budget is decremented only when the depth check passes. Once
        // budget reaches 0, every later node that stock cannot cover is recorded as truncated.
        if (depth > MAX_DEPTH || --budget[0] <= 0) {
            record(out, item, needed, have, true);
            return false;
        }

        // 物品出现在自己的展开链里：循环，无法靠配方补足
        if (visiting.contains(id)) {
            record(out, item, needed, have, false);
            return false;
        }

        // 强制视为原料：不走配方树
        if (isForcedRaw(item, forcedRaw)) {
            record(out, item, needed, have, false);
            return false;
        }

        CraftingRecipe recipe = RecipeUtils.findRecipe(recipes, item, regs);
        if (recipe == null) {
            record(out, item, needed, have, false);
            return false;
        }

        // The floor of 1 keeps the division below safe even if a recipe reports a zero-count
        // result.
        int resultPer = Math.max(1, recipe.getResultItem(regs).getCount());
        int remainingNeed = needed - have;
        // Here have < needed, so the whole stock of this item is used up and the rest must be
        // crafted.
        inputTotal.put(RecipeUtils.key(item), 0); // 现有的全部用上，其余靠配方
        // This is ceiling division. For example, 5 still needed with 4 per craft gives (5 + 4 - 1)
        // / 4 = 2 crafts.
        int times = (remainingNeed + resultPer - 1) / resultPer;
        String pattern = RecipeUtils.effectivePattern(id, inherited);
        // When no pattern applies, the caller's preferredItems are used. Otherwise the pattern's
        // own preferences replace them, and the pattern is passed down to the children as
        // inherited.
        List<String> prefs = pattern == null ? preferredItems : RecipeUtils.preferencesFor(pattern);
        // 按格合并配方材料，得到每种材料单次合成的用量
        Map<RecipeUtils.StackKey, Integer> perCell = RecipeUtils.mergeRecipeCells(recipe, prefs);
        // A recipe that yields no usable ingredient cells is reported as a non-truncated shortfall
        // for this item.
        if (perCell.isEmpty()) {
            record(out, item, needed, have, false);
            return false;
        }

        // The id is pushed before descending so that any child with the same id is caught as a
        // cycle. The finally block pops it so sibling branches start from a clean chain.
        visiting.push(id);
        try {
            boolean allComputable = true;
            // The loop does not stop at the first failure, so shortfalls from every ingredient are
            // collected in one pass.
            for (var e : perCell.entrySet()) {
                // For example, 2 crafts needing 3 of an ingredient per craft gives 6.
                int need = times * e.getValue();
                if (!walk(e.getKey().output(), need, inputTotal, recipes, regs, forcedRaw, preferredItems, pattern,
                        depth + 1, visiting, budget, out)) {
                    allComputable = false;
                }
            }
            return allComputable;
        } finally {
            visiting.pop();
        }
    }

    private static void record(List<Shortfall> out, ItemStack item, int needed, int have, boolean truncated) {
        String id = CraftDebugLog.itemId(item);
        // A later record for the same id is ignored, so needed and available come from the first
        // encounter and are not summed across branches.
        for (Shortfall s : out) if (s.itemId().equals(id)) return; // 同物品只报一处（取最先）
        out.add(new Shortfall(id, CraftDebugLog.safeName(item), item.getDescriptionId(), needed, have, truncated));
    }

    private static boolean isForcedRaw(ItemStack item, Set<String> forcedRaw) {
        String id = CraftDebugLog.itemId(item);
        // An empty id is never treated as forced raw.
        if (id.isEmpty()) return false;
        // The caller-supplied set is checked first, then RecipeUtils.isForcedRaw on the item.
        if (forcedRaw != null && forcedRaw.contains(id)) return true;
        return com.talvofen.createclipboardbox.autocraft.RecipeUtils.isForcedRaw(item.getItem());
    }

    /** 纯文本清单（保持发现顺序、去重，最多 limit 行）。 */
    public static List<String> toLines(List<Shortfall> shortfalls, int limit) {
        List<String> lines = new ArrayList<>();
        if (shortfalls == null) return lines;
        Set<String> seen = new HashSet<>();
        for (Shortfall s : shortfalls) {
            // A limit of 0 or less returns an empty list. Skipped duplicates do not count toward
            // the limit.
            if (lines.size() >= limit) break;
            if (!seen.add(s.itemId())) continue;
            lines.add(s.toString());
        }
        return lines;
    }
}
