// Stand-in for Minecraft 1.21.1: a recipe: matching, result and ingredient cells.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * Vanilla recipes also declare matches, assemble, canCraftInDimensions and getSerializer.
 */
public interface Recipe<T extends RecipeInput> {
    /** The fixed output with its count (do not modify). */
    ItemStack getResultItem(HolderLookup.Provider registries);

    default NonNullList<Ingredient> getIngredients() {
        return NonNullList.create();
    }

    RecipeType<?> getType();
}
