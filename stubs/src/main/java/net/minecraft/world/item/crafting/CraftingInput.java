// Stand-in for Minecraft 1.21.1: crafting grid contents, trimmed to the box around the non-empty slots.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class CraftingInput implements RecipeInput {
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, List.of());
    private final int width;
    private final int height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = items;
    }

    /** {@code items} is row-major, {@code width} x {@code height}. */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        int minX = width, minY = height, maxX = -1, maxY = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (!items.get(y * width + x).isEmpty()) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < 0) return EMPTY;
        List<ItemStack> trimmed = new ArrayList<>();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) trimmed.add(items.get(y * width + x));
        }
        return new CraftingInput(maxX - minX + 1, maxY - minY + 1, trimmed);
    }

    public int width() { return width; }

    public int height() { return height; }

    public List<ItemStack> items() { return items; }

    public ItemStack getItem(int x, int y) { return items.get(y * width + x); }

    @Override public ItemStack getItem(int index) { return items.get(index); }

    @Override public int size() { return items.size(); }

    public int ingredientCount() {
        int n = 0;
        for (ItemStack s : items) if (!s.isEmpty()) n++;
        return n;
    }
}
