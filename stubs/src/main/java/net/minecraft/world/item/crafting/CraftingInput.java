// Stand-in for Minecraft 1.21.1: crafting grid contents, trimmed to the box around the non-empty slots.
package net.minecraft.world.item.crafting;

public class CraftingInput implements RecipeInput {
}
