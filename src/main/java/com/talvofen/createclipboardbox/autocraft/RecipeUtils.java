package com.talvofen.createclipboardbox.autocraft;

import com.talvofen.createclipboardbox.CreateClipboardBox;
import com.talvofen.createclipboardbox.config.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

/** Shared recipe/material helpers + the per-item crafting-variant memory, which maps an item id
 *  to the preference pattern the player chose for it. */
public final class RecipeUtils {
    /**
     * Static helpers only; all state below is process-wide and shared by every caller.
     */
    private RecipeUtils() {}

    /**
     * Identity key for an item stack: the {@link Item} plus its data components. The count-1
     * {@code output} stack is carried along but is not part of equality or the hash code.
     */
    public record StackKey(Item item, DataComponentMap components, ItemStack output) {
        /**
         * Equality ignores the carried output stack, so keys built from stacks of different counts
         * are equal. Items are registry singletons, so identity comparison is enough for them.
         */
        @Override public boolean equals(Object o) {
            if (o instanceof StackKey k) {
                return item == k.item && Objects.equals(components, k.components);
            }
            return false;
        }

        @Override public int hashCode() {
            // Hashes the same two fields that equals compares, keeping the equals/hashCode
            // contract when the output stack differs.
            int h = 31 + item.hashCode();
            return 31 * h + components.hashCode();
        }
    }

    // Item ids from the ForceRawItems config: the recipe tree stops at these items.
    private static final Set<String> FORCED_RAW = new HashSet<>();
    /**
     * Lazy-load flag: every reader calls reloadForcedRaw on first use, so the config lists are
     * filled before any lookup.
     */
    private static boolean loaded = false;
    /**
     * When non-null, isForcedRaw checks only this set and skips both the config list and the
     * creative tab set.
     */
    private static Set<String> testOverride;
    /** Item ids collected from the creative tab "Ingredients" page, treated as root materials. */
    private static final Set<String> CREATIVE_INGREDIENTS = new HashSet<>();
    private static boolean creativeCollected = false;
    /** Preferred item glob patterns from the config, used to pick a multi-item ingredient's representative. */
    private static final List<String> PREFERRED_ITEMS = new ArrayList<>();
    private static List<String> preferredTestOverride;
    /** Test injection: replaces the creative tab scan result (null = use the scan). */
    private static Set<String> creativeTestOverride;

    /** Reload the forced-raw list and preferred-items glob list from config. */
    public static void reloadForcedRaw() {
        FORCED_RAW.clear();
        for (String e : Config.FORCE_RAW_ITEMS.get()) {
            FORCED_RAW.add(e);
        }
        PREFERRED_ITEMS.clear();
        for (String e : Config.PREFERRED_ITEMS.get()) {
            PREFERRED_ITEMS.add(e);
        }
        CREATIVE_INGREDIENTS.clear();
        // Clearing here forces ensureCreativeIngredients to rescan, so a config reload also picks
        // up a changed creative-ingredients option.
        creativeCollected = false;
        loaded = true;
    }

    /** Lazily scan the creative tab "Ingredients" page and collect its item ids as root materials
     *  (same effect as FORCED_RAW). Rebuilds the tab contents if they are still empty. If the
     *  config option is off, nothing is collected. On failure or an empty result the scan is
     *  retried on the next call; once populated it is not collected again. */
    public static void ensureCreativeIngredients(HolderLookup.Provider regs) {
        // No registries means the tab cannot be rebuilt. The call is skipped without setting the
        // flag, so a later call can still scan.
        if (creativeCollected || regs == null) {
            return;
        }
        if (!loaded) {
            reloadForcedRaw();
        }
        if (!Config.FORCE_RAW_CREATIVE_INGREDIENTS.get()) {
            // Marked collected while the option is off, so turning it on only takes effect after
            // reloadForcedRaw resets the flag.
            creativeCollected = true;
            return;
        }
        try {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.INGREDIENTS);
            if (tab == null) {
                // Returns without setting creativeCollected, so the next call tries again.
                return;
            }
            // The tab's display items may not have been built yet; rebuild them so the page has content.
            if (tab.getDisplayItems() == null || tab.getDisplayItems().isEmpty()) {
                // Rebuilds with the default feature flags and without the operator tab.
                CreativeModeTabs.tryRebuildTabContents(FeatureFlags.DEFAULT_FLAGS, false, regs);
            }
            Set<String> ids = new HashSet<>();
            for (ItemStack stack : tab.getDisplayItems()) {
                if (stack.isEmpty()) {
                    continue;
                }
                ResourceLocation rl = BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (rl != null) {
                    ids.add(rl.toString());
                }
            }
            if (ids.isEmpty()) {
                return; // Not ready yet, try again next time.
            }
            // The old set is replaced only after a non-empty scan, so a failed scan never wipes a
            // good result.
            CREATIVE_INGREDIENTS.clear();
            CREATIVE_INGREDIENTS.addAll(ids);
            creativeCollected = true;
            CreateClipboardBox.LOGGER.info(
                    "[CCB] 创造物品栏\"原材料\"页共 {} 种，全部作为根材料（不再向下分解）。",
                    CREATIVE_INGREDIENTS.size());
        } catch (Exception e) {
            // creativeCollected stays false here, so the scan is repeated on the next call.
            CreateClipboardBox.LOGGER.warn(
                    "[CCB] 收集创造物品栏原材料分类失败（稍后重试）：{}", e.toString());
        }
    }

    /** Override the forced-raw set for tests (null = use the config and creative tab). */
    public static void setForcedRawForTest(Set<String> override) {
        testOverride = override;
    }

    /** Override the creative tab ingredient set for tests (null = use the scan result). */
    public static void setCreativeIngredientsForTest(Set<String> override) {
        creativeTestOverride = override;
    }

    /** Override the preferred items for tests (null = use the config's preferred items). */
    public static void setPreferredItemsForTest(List<String> override) {
        preferredTestOverride = override;
    }

    // ===== Per-item crafting-variant memory =====
    /** itemId → chosen preference pattern. Linked to keep insertion order (oldest evicted first). */
    private static final Map<String, String> VARIANT_BY_ITEM = new java.util.LinkedHashMap<>();
    /** Maximum number of remembered variant choices; the oldest are evicted beyond this. */
    private static final int MAX_VARIANT_CHOICES = 64;

    /** Remember {@code pattern} as the chosen crafting variant for {@code itemId} (moves it to most-recent
     *  and caps the table size). Null/empty inputs are ignored. */
    public static void rememberVariantChoice(String itemId, String pattern) {
        if (itemId == null || itemId.isEmpty() || pattern == null || pattern.isEmpty()) {
            return;
        }
        // Re-putting an existing key does not change LinkedHashMap insertion order, so the entry
        // is removed first to make it the newest.
        VARIANT_BY_ITEM.remove(itemId); // re-insert so it becomes the most-recent entry
        VARIANT_BY_ITEM.put(itemId, pattern);
        // The iterator head is the oldest entry. For example, remembering a 65th distinct item
        // evicts the first one remembered.
        while (VARIANT_BY_ITEM.size() > MAX_VARIANT_CHOICES) {
            var it = VARIANT_BY_ITEM.keySet().iterator();
            if (it.hasNext()) { it.next(); it.remove(); } else break;
        }
    }

    /** The remembered variant pattern for {@code itemId}, or null if none is remembered. */
    public static String variantPatternFor(String itemId) {
        return itemId == null ? null : VARIANT_BY_ITEM.get(itemId);
    }

    /** Snapshot of the whole variant table (itemId → pattern). */
    public static Map<String, String> getVariantChoices() {
        return new java.util.LinkedHashMap<>(VARIANT_BY_ITEM);
    }

    /** Drop every remembered variant. */
    public static void clearVariantChoices() {
        VARIANT_BY_ITEM.clear();
    }

    /** The remembered variant pattern for {@code itemId} if present, otherwise {@code inherited}. */
    public static String effectivePattern(String itemId, String inherited) {
        String own = variantPatternFor(itemId);
        return own != null ? own : inherited;
    }

    /** Preference list with {@code inherited} first (if non-empty), followed by the configured
     *  preferred-items globs without repeating it. */
    public static List<String> preferencesFor(String inherited) {
        // The base list is a fresh copy, so it can be returned as-is. For example, inherited "a:*"
        // with base ["b:*","a:*"] gives ["a:*","b:*"].
        List<String> base = getConfiguredPreferredItems();
        if (inherited == null || inherited.isEmpty()) {
            return base;
        }
        List<String> out = new ArrayList<>(base.size() + 1);
        out.add(inherited);
        for (String e : base) {
            if (!inherited.equals(e)) {
                out.add(e);
            }
        }
        return out;
    }

    /** Preferences used to pick a multi-item ingredient representative. */
    public static List<String> getPreferredItems() {
        return getConfiguredPreferredItems();
    }

    /** The preference list used for planning; same as {@link #getRequestPreferredItems()}. */
    public static List<String> getPreferredItemsForPlanning() {
        return getRequestPreferredItems();
    }

    /** Every remembered variant pattern (most-recent first) followed by the configured globs,
     *  without duplicates. */
    public static List<String> getRequestPreferredItems() {
        List<String> base = getConfiguredPreferredItems();
        List<String> out = new ArrayList<>(base.size() + VARIANT_BY_ITEM.size());
        List<String> remembered = new ArrayList<>(VARIANT_BY_ITEM.values());
        // The map is ordered oldest-first, so walking it backwards puts the latest choice first.
        // Equal patterns remembered for different items are kept once.
        for (int i = remembered.size() - 1; i >= 0; i--) { // most-recent first
            if (!out.contains(remembered.get(i))) {
                out.add(remembered.get(i));
            }
        }
        for (String e : base) {
            if (!out.contains(e)) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Returns a new list each call, so callers may change it. The test override wins over the
     * config.
     */
    public static List<String> getConfiguredPreferredItems() {
        if (preferredTestOverride != null) {
            return new ArrayList<>(preferredTestOverride);
        }
        if (!loaded) {
            reloadForcedRaw();
        }
        return new ArrayList<>(PREFERRED_ITEMS);
    }

    /** Wildcard glob match: {@code *} matches any (possibly empty) run of characters; full id compare
     *  when the pattern has no {@code *}. Case-sensitive. */
    public static boolean matchesGlob(String pattern, String id) {
        if (pattern == null || id == null) {
            return false;
        }
        int star = pattern.indexOf('*');
        if (star < 0) {
            return pattern.equals(id);
        }
        // The -1 limit keeps empty leading and trailing parts. For example, "*_planks" splits into
        // ["", "_planks"], so "_planks" is the last part and stays anchored at the end.
        String[] parts = pattern.split("\\*", -1);
        int pos = 0;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isEmpty()) {
                continue;
            }
            // Only part 0 is anchored at the start. When the pattern begins with *, part 0 is
            // empty and skipped, so there is no start anchor.
            if (i == 0) {
                if (!id.startsWith(part)) {
                    return false;
                }
                pos = part.length();
            } else if (i == parts.length - 1) {
                // The suffix must not overlap text already matched. For example, "ab*ba" against
                // "aba" fails: after "ab", pos=2 leaves 1 char for "ba".
                if (id.length() - pos < part.length() || !id.endsWith(part)) {
                    return false;
                }
                if (id.length() - part.length() < pos) {
                    return false;
                }
                pos = id.length();
            } else {
                // Middle parts take the leftmost occurrence after pos, which leaves the most room
                // for the parts still to match.
                int found = id.indexOf(part, pos);
                if (found < 0) {
                    return false;
                }
                pos = found + part.length();
            }
        }
        return true;
    }

    /** Single representative: the only option for a single-item ingredient; multi-item goes by the
     *  preferred-items order, then the first option. */
    public static ItemStack representative(Ingredient ing) {
        List<String> prefs = preferredTestOverride != null ? preferredTestOverride : getPreferredItems();
        return pick(ing, prefs);
    }

    /** {@link #representative(Ingredient)} with an explicit preference list (null = no preferences,
     *  so the first option is used). */
    public static ItemStack representative(Ingredient ing, List<String> preferredItems) {
        return pick(ing, preferredItems);
    }

    private static ItemStack pick(Ingredient ing, List<String> prefs) {
        if (ing == null || ing.isEmpty() || ing.hasNoItems()) {
            return ItemStack.EMPTY;
        }
        ItemStack[] items = ing.getItems();
        // A single-option ingredient ignores preferences entirely.
        if (items.length == 1) {
            return items[0];
        }
        // The pattern order outranks the option order. The first pattern with any matching option
        // wins, even if an earlier option matches a later pattern.
        if (prefs != null) {
            for (String p : prefs) {
                if (p == null || p.isEmpty()) {
                    continue;
                }
                for (ItemStack it : items) {
                    // An unregistered item has a null id, which never matches.
                    if (matchesGlob(p, itemId(it.getItem()))) {
                        return it;
                    }
                }
            }
        }
        return items[0];
    }

    /** Whether this stack's item should be treated as a root material (not decomposed further):
     *  listed in the ForceRawItems config or on the creative tab "Ingredients" page. */
    public static boolean isForcedRaw(ItemStack stack) {
        return isForcedRaw(stack.getItem());
    }

    /** {@link #isForcedRaw(ItemStack)} for the bare Item. */
    public static boolean isForcedRaw(Item item) {
        String key = itemKey(item);
        if (testOverride != null) { // A test override replaces both the config and the creative tab sets.
            return testOverride.contains(key);
        }
        if (!loaded) {
            reloadForcedRaw();
        }
        if (FORCED_RAW.contains(key)) {
            return true;
        }
        Set<String> creative = creativeTestOverride != null ? creativeTestOverride : CREATIVE_INGREDIENTS;
        // The creative set only adds roots; an item in FORCED_RAW is already raw regardless of it.
        return !creative.isEmpty() && creative.contains(key);
    }

    /** ResourceLocation of the item, e.g. "minecraft:apple". */
    public static String itemId(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        return id == null ? null : id.toString();
    }

    private static String itemKey(Item item) {
        // Unregistered items map to a non-null key, so set lookups never receive null.
        return itemId(item) == null ? "" : itemId(item);
    }

    /** The union of the config FORCE_RAW_ITEMS and the creative tab ingredient ids. */
    public static Set<String> getForcedRawIds() {
        if (!loaded) {
            reloadForcedRaw();
        }
        Set<String> all = new HashSet<>(FORCED_RAW);
        all.addAll(creativeTestOverride != null ? creativeTestOverride : CREATIVE_INGREDIENTS);
        return all;
    }

    /** Number of entries collected from the creative tab ingredients page. */
    public static int creativeIngredientCount() {
        return creativeTestOverride != null ? creativeTestOverride.size() : CREATIVE_INGREDIENTS.size();
    }

    /** Build an identity key for a stack (count is not part of identity; the output is normalized to count=1). */
    public static StackKey key(ItemStack stack) {
        // Copies only when needed; the carried output always has count 1.
        ItemStack out = stack.getCount() == 1 ? stack : copyCountOne(stack);
        // Components come from the original stack, so identity ignores count alone.
        return new StackKey(stack.getItem(), stack.getComponents(), out);
    }

    /** Same item and same data components; the count is not compared. */
    public static boolean isSame(ItemStack a, ItemStack b) {
        return ItemStack.isSameItemSameComponents(a, b);
    }

    /** Count-1 copy of a stack. */
    public static ItemStack copyCountOne(ItemStack stack) {
        ItemStack copy = stack.copy();
        copy.setCount(1);
        return copy;
    }

    /** Collect all crafting recipes from the given RecipeManager. */
    public static List<CraftingRecipe> getCraftingRecipes(RecipeManager rm) {
        List<CraftingRecipe> recipes = new ArrayList<>();
        for (RecipeHolder<?> holder : rm.getRecipes()) {
            if (holder.value() instanceof CraftingRecipe cr) {
                recipes.add(cr);
            }
        }
        return recipes;
    }

    /** Recipes indexed by output item; rebuilt whenever a different recipe list instance is passed in. */
    private static final Map<Item, List<CraftingRecipe>> RECIPE_INDEX = new HashMap<>();
    /**
     * The index is rebuilt only when the list reference changes. Changes made to the same list in
     * place are not re-indexed, so pass a new list instead.
     */
    private static List<CraftingRecipe> indexedFrom;

    private static List<CraftingRecipe> candidatesByOutput(List<CraftingRecipe> recipes, ItemStack target,
                                                           RegistryAccess regs) {
        if (indexedFrom != recipes) {
            RECIPE_INDEX.clear();
            for (CraftingRecipe r : recipes) {
                ItemStack out = r.getResultItem(regs);
                // Recipes with no fixed result are left out of the index and are never returned by
                // findRecipes.
                if (out == null || out.isEmpty()) { // No fixed output; cannot be indexed.
                    continue;
                }
                RECIPE_INDEX.computeIfAbsent(out.getItem(), k -> new ArrayList<>()).add(r);
            }
            indexedFrom = recipes;
        }
        // The index is keyed by Item only; findRecipes then filters on components.
        return RECIPE_INDEX.getOrDefault(target.getItem(), List.of());
    }

    /** Recipes whose output matches target; recipes that also consume the target come last. */
    public static List<CraftingRecipe> findRecipes(List<CraftingRecipe> recipes, ItemStack target,
                                                   RegistryAccess regs) {
        List<CraftingRecipe> selfFree = new ArrayList<>();
        List<CraftingRecipe> withSelf = new ArrayList<>();
        for (CraftingRecipe r : candidatesByOutput(recipes, target, regs)) {
            if (!ItemStack.isSameItemSameComponents(r.getResultItem(regs), target)) {
                continue;
            }
            boolean containsSelf = false;
            for (Ingredient ing : r.getIngredients()) {
                if (ing.isEmpty()) {
                    continue;
                }
                for (ItemStack item : ing.getItems()) {
                    if (ItemStack.isSameItemSameComponents(item, target)) {
                        containsSelf = true;
                        break;
                    }
                }
                if (containsSelf) {
                    break;
                }
            }
            (containsSelf ? withSelf : selfFree).add(r);
        }
        // Recipes that take the target as an input go last, so findRecipe prefers one that does
        // not need the item it makes.
        selfFree.addAll(withSelf);
        return selfFree;
    }

    /**
     * First entry of findRecipes, so a recipe that doesn't consume the target is preferred; null
     * when none matches.
     */
    public static CraftingRecipe findRecipe(List<CraftingRecipe> recipes, ItemStack target, RegistryAccess regs) {
        List<CraftingRecipe> all = findRecipes(recipes, target, regs);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Merge a recipe's cells by representative item (each count is the amount needed for one craft).
     *  Uses the default preference list. */
    public static Map<StackKey, Integer> mergeRecipeCells(CraftingRecipe recipe) {
        return mergeRecipeCells(recipe, null);
    }

    /** {@link #mergeRecipeCells(CraftingRecipe)} with an explicit preference list (null = default). */
    public static Map<StackKey, Integer> mergeRecipeCells(CraftingRecipe recipe, List<String> preferredItems) {
        Map<StackKey, Integer> perCell = new LinkedHashMap<>();
        for (Ingredient ing : recipe.getIngredients()) {
            if (ing.isEmpty() || ing.hasNoItems()) {
                continue;
            }
            // A null list falls back to the configured preferences. An empty list means no
            // preferences, so the first option is used.
            ItemStack rep = preferredItems == null ? representative(ing) : pick(ing, preferredItems);
            if (rep.isEmpty()) {
                continue;
            }
            // Each cell counts at least 1, even for a zero-count option. For example, three cells
            // resolving to the same plank merge into {plank: 3}, in first-seen order.
            perCell.merge(key(rep), Math.max(1, rep.getCount()), Integer::sum);
        }
        return perCell;
    }
}
