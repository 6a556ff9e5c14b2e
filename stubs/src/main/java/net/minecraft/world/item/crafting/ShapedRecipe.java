// Stand-in for Minecraft 1.21.1: pattern recipe; ingredients row-major with EMPTY for blank cells; mirrored match allowed.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public ShapedRecipe(int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    @Override public NonNullList<Ingredient> getIngredients() { return ingredients; }

    @Override public boolean matches(CraftingInput input, Level level) {
        return input.width() == width && input.height() == height && (matches(input, false) || matches(input, true));
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Ingredient cell = ingredients.get(y * width + (mirrored ? width - 1 - x : x));
                if (!cell.test(input.getItem(x, y))) return false;
            }
        }
        return true;
    }

    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }

    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
}
