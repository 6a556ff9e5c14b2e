// Stand-in for Minecraft 1.21.1: recipe matching its ingredients in any grid positions.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class ShapelessRecipe implements CraftingRecipe {
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    /**
     * No group, category or grid matching, unlike Minecraft's shapeless recipe.
     */
    public ShapelessRecipe(NonNullList<Ingredient> ingredients, ItemStack result) {
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override public NonNullList<Ingredient> getIngredients() { return ingredients; }

    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
}
