// Stand-in for Minecraft 1.21.1: the local player's recipe book.
package net.minecraft.client;

import net.minecraft.stats.RecipeBook;

public class ClientRecipeBook extends RecipeBook {
}
