/*
 * Builds the per-recipe source-choice data for a crafting target. Each crafting recipe that
 * produces the item becomes a Variant carrying its candidate index, its rows and cells merged with
 * default preferences. Rows come from ingredient slots with more than one option: each option's
 * item id is reduced to a family pattern and each new pattern becomes one row. A row's preference
 * list of its pattern, extra patterns and configured preferred items is used to merge the recipe
 * cells again for that choice.
 */
package com.talvofen.createclipboardbox.autocraft;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * 变体表：某产物每个合成配方的选源变体数据。
 *
 * 一行 = 一个家族模式：配方中有多个可选物品的原料槽，其候选物品按
 * {@link #familyPattern} 归一后去重登行，至多 {@link #MAX_ROWS} 行。
 * 单项或空原料不登行。
 */
public final class VariantRows {

    /** 单个配方的变体行数上限。 */
    public static final int MAX_ROWS = 200;

    /**
     * 物品 id 类型后缀（取最长匹配）。家族模式先剥这后缀。
     */
    private static final String[] TYPE_SUFFIXES = {
            // 多词复合型(2+词)
            "_hanging_sign", "_pressure_plate", "_fence_gate",
            "_trapdoor", "_chest_boat",
            // 木质8型
            "_planks", "_stairs", "_button", "_fence", "_carpet", "_slab",
            "_door", "_wall",
            // 其它常见类型
            "_sign", "_boat", "_wool", "_sheet", "_casing", "_wood", "_log"
            // 模式*：type* ；无后缀 ⇒ 原串（自成族）
    };

    private VariantRows() {
    }

    /** 物品 id → 家族模式串 type*。无已知类型后缀 ⇒ 原串（自成一族）。 */
    public static String familyPattern(String itemId) {
        if (itemId == null || itemId.isEmpty()) return itemId;
        String matched = null;
        for (String s : TYPE_SUFFIXES) {
            // Keeps the longest matching suffix, e.g. "minecraft:oak_hanging_sign" matches both
            // "_sign" and "_hanging_sign" and yields "minecraft:oak*"; a suffix only replaces a
            // strictly longer match, so among equal lengths the earlier entry wins.
            if ((matched == null || s.length() > matched.length()) && itemId.endsWith(s)) matched = s;
        }
        // No known suffix, e.g. "minecraft:stone", keeps the id as its own family.
        if (matched == null) return itemId;
        String root = itemId.substring(0, itemId.length() - matched.length());
        // 剥后缀后为空或只剩命名空间 ⇒ 不成族，返回原串
        return (root.isEmpty() || root.endsWith(":")) ? itemId : root + "*";
    }

    public static final class Row {
        public final String pattern;
        /** 行图标：数量为 1 的代表物品 */
        public final ItemStack icon;
        /** 本行额外吸收的家族模式 */
        public final List<String> extraPatterns;

        public Row(String pattern, ItemStack icon, List<String> extraPatterns) {
            this.pattern = pattern;
            this.icon = icon;
            // A null list becomes empty, and the list is copied.
            this.extraPatterns = List.copyOf(extraPatterns == null ? List.of() : extraPatterns);
        }

        /** 本行的偏好名单：本行模式 · 额外模式 · 配置的首选物品 */
        public List<String> prefs() {
            // Built fresh on each call, so changes to the configured preferred items show up.
            return VariantRows.prefsFor(pattern, extraPatterns);
        }
    }

    /**
     * 一条选源变体：一个候选配方及其变体行。
     *   - {@code baseCells}：按默认偏好合并的配方格子；
     *   - {@link #cellsFor}：按某行偏好名单合并的配方格子。
     */
    public static final class Variant {
        public final CraftingRecipe recipe;
        public final int recipeIndex;
        public final List<Row> rows;
        public final Map<RecipeUtils.StackKey, Integer> baseCells;

        public Variant(CraftingRecipe recipe, int recipeIndex, List<Row> rows,
                       Map<RecipeUtils.StackKey, Integer> baseCells) {
            this.recipe = recipe;
            this.recipeIndex = recipeIndex;
            this.rows = List.copyOf(rows);
            this.baseCells = baseCells;
        }

        /** 按该行偏好合并的格子；行为 null 时取 baseCells。 */
        public Map<RecipeUtils.StackKey, Integer> cellsFor(Row row) {
            // Cells are merged again on every call; nothing is cached per row.
            return row == null ? baseCells : RecipeUtils.mergeRecipeCells(recipe, row.prefs());
        }
    }

    /** 该物品的选源变体列表（按配方序）。无配方返回空。 */
    public static List<Variant> variantsFor(ItemStack target, RecipeManager rm,
                                             RegistryAccess regs) {
        if (target == null || target.isEmpty() || rm == null || regs == null) return List.of();
        List<CraftingRecipe> recipes = RecipeUtils.getCraftingRecipes(rm);
        List<CraftingRecipe> cands = RecipeUtils.findRecipes(recipes, target, regs);
        List<Variant> out = new ArrayList<>(cands.size());
        // The index is the position in findRecipes order, the same order TargetBlueprint.recipeOf
        // indexes with recipeIndex.
        for (int i = 0; i < cands.size(); i++) {
            CraftingRecipe r = cands.get(i);
            // Base cells are merged with no row preferences.
            out.add(new Variant(r, i, rowsFor(r), RecipeUtils.mergeRecipeCells(r)));
        }
        return out;
    }

    /**
     * 单配方的变体行：每个多选原料槽的候选物品按家族模式去重登行，
     * 达到 {@link #MAX_ROWS} 即停。
     */
    private static List<Row> rowsFor(CraftingRecipe recipe) {
        List<String> patterns = new ArrayList<>();
        List<Ingredient> srcs = new ArrayList<>();
        List<ItemStack> fallback = new ArrayList<>();
        // Shared across all slots, so a family found in two slots gets one row, tied to the first
        // slot where it appears.
        Set<String> seen = new LinkedHashSet<>();
        for (Ingredient ing : recipe.getIngredients()) {
            if (ing == null || ing.isEmpty() || ing.hasNoItems()) continue;
            ItemStack[] opts = ing.getItems();
            // 单项原料无可选变体，不登行
            if (opts.length <= 1) continue;
            for (ItemStack it : opts) {
                if (it == null || it.isEmpty()) continue;
                String id = RecipeUtils.itemId(it.getItem());
                if (id == null) continue;
                String p = familyPattern(id);
                if (p == null) continue;
                if (!seen.add(p)) continue;  // 按模式去重
                // Checked only when a new pattern would be added, so at most MAX_ROWS rows;
                // remaining slots are skipped.
                if (patterns.size() >= MAX_ROWS) return buildRows(patterns, srcs, fallback);
                // The three lists stay aligned by index: pattern, its source ingredient, and the
                // first option seen for it.
                patterns.add(p); srcs.add(ing); fallback.add(it);
            }
        }
        return buildRows(patterns, srcs, fallback);
    }

    /** 模式列表 → 行：图标取原料按偏好名单的代表物品，无则退回该模式首个候选物品。 */
    private static List<Row> buildRows(List<String> patterns, List<Ingredient> srcs,
                                        List<ItemStack> fallback) {
        List<Row> rows = new ArrayList<>(patterns.size());
        for (int i = 0; i < patterns.size(); i++) {
            String pat = patterns.get(i);
            // The icon is chosen from the source ingredient using this row's pattern plus the
            // configured preferred items.
            ItemStack icon = RecipeUtils.representative(srcs.get(i), prefsFor(pat, List.of()));
            if (icon.isEmpty()) icon = fallback.get(i);
            // The icon is stored as a count-one copy.
            rows.add(new Row(pat, RecipeUtils.copyCountOne(icon), List.of()));
        }
        return rows;
    }

    /** 偏好名单：家族模式、额外模式、配置的首选物品，依次去重拼接。 */
    private static List<String> prefsFor(String family, List<String> itemFamilies) {
        List<String> prefs = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        // Order is family, then extras, then configured items; a repeat keeps only its first
        // position, and null or empty entries are dropped.
        if (family != null && !family.isEmpty() && seen.add(family)) prefs.add(family);
        if (itemFamilies != null) {
            for (String f : itemFamilies) {
                if (f != null && !f.isEmpty() && seen.add(f)) prefs.add(f);
            }
        }
        for (String cp : RecipeUtils.getConfiguredPreferredItems()) {
            if (cp != null && !cp.isEmpty() && seen.add(cp)) prefs.add(cp);
        }
        return prefs;
    }
}
