// Stand-in for Minecraft 1.21.1: recipe matching its ingredients in any grid positions.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public ShapelessRecipe(NonNullList<Ingredient> ingredients, ItemStack result) {
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override public NonNullList<Ingredient> getIngredients() { return ingredients; }

    @Override public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredients.size()) return false;
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack s : input.items()) if (!s.isEmpty()) stacks.add(s);
        return assign(stacks, 0, new boolean[ingredients.size()]);
    }

    /** Each stack takes a distinct ingredient (backtracking; at most 9 cells). */
    private boolean assign(List<ItemStack> stacks, int i, boolean[] used) {
        if (i == stacks.size()) return true;
        for (int j = 0; j < used.length; j++) {
            if (!used[j] && ingredients.get(j).test(stacks.get(i))) {
                used[j] = true;
                if (assign(stacks, i + 1, used)) return true;
                used[j] = false;
            }
        }
        return false;
    }

    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }

    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
}
