// Stand-in for Minecraft 1.21.1: menu with a crafting grid and result slot; result matching and recipe-book placement.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

/**
 * The grid result is a copy of the matching recipe's getResultItem, whereas the game builds it
 * with assemble from the grid contents, so recipes whose output depends on the grid give different
 * results here.
 */
public abstract class RecipeBookMenu extends AbstractContainerMenu {
    protected final Player owner;
    protected final TransientCraftingContainer craftSlots;
    protected final SimpleContainer resultSlots = new SimpleContainer(1);

    /** Adds the result slot (index 0) and the grid slots (1..w*h, row-major). */
    protected RecipeBookMenu(int containerId, Player owner, int width, int height) {
        super(containerId);
        this.owner = owner;
        this.craftSlots = new TransientCraftingContainer(this, width, height);
        addSlot(new ResultSlot(craftSlots, resultSlots, 0));
        for (int i = 0; i < width * height; i++) addSlot(new Slot(craftSlots, i));
    }

    /** The result follows the grid: the output of the first crafting recipe that matches it. */
    @Override public void slotsChanged(Container container) {
        if (container != craftSlots) return;
        Level level = owner.level();
        ItemStack result = ItemStack.EMPTY;
        for (RecipeHolder<CraftingRecipe> h : level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
            if (matches(h.value())) {
                result = h.value().getResultItem(level.registryAccess()).copy();
                break;
            }
        }
        resultSlots.setItem(0, result);
    }

    /** Shift-click on the result: crafts once into [start, end); what does not fit is dropped. */
    protected ItemStack takeResult(Player player, int start, int end) {
        Slot slot = slots.get(0);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = stack.copy();
        if (!moveItemStackTo(stack, start, end, true)) return ItemStack.EMPTY;
        slot.onTake(player, copy);
        // Leftovers that do not fit are dropped here, whereas in the game's menus a partial
        // shift-craft leaves the rest in the result slot.
        if (!stack.isEmpty()) player.drop(stack, false);
        return copy;
    }

    /** Closing gives the grid back to the player. */
    @Override public void removed(Player player) {
        super.removed(player);
        // The grid is always returned to the inventory here, whereas the game does this only on
        // the server and drops the items when the player is dead or disconnected.
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack s = craftSlots.removeItemNoUpdate(i);
            if (!s.isEmpty()) player.getInventory().placeItemBackInInventory(s);
        }
        slotsChanged(craftSlots);
    }

    /**
     * Recipe-book click: returns the grid to the inventory, then moves one set (or, with placeAll, as many as
     * possible) of the recipe's ingredients from the main inventory into the grid.
     */
    public void placeRecipe(Player player, CraftingRecipe recipe, boolean placeAll) {
        int[] cells = layout(recipe);
        if (cells == null) return;
        Inventory inv = player.getInventory();
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack s = craftSlots.removeItemNoUpdate(i);
            if (!s.isEmpty()) inv.placeItemBackInInventory(s);
        }
        List<Ingredient> ings = recipe.getIngredients();
        for (int sets = 0; sets < 64 && placeOneSet(inv, ings, cells); sets++)
            if (!placeAll) break;
        slotsChanged(craftSlots);
    }

    private boolean placeOneSet(Inventory inv, List<Ingredient> ings, int[] cells) {
        int[] source = new int[ings.size()];
        int[] used = new int[Inventory.INVENTORY_SIZE];
        for (int k = 0; k < ings.size(); k++) {
            source[k] = -1;
            Ingredient ing = ings.get(k);
            if (ing.isEmpty()) continue;
            ItemStack cell = craftSlots.getItem(cells[k]);
            for (int s = 0; s < Inventory.INVENTORY_SIZE && source[k] < 0; s++) {
                ItemStack st = inv.getItem(s);
                if (st.getCount() - used[s] <= 0 || !ing.test(st)) continue;
                if (!cell.isEmpty() && (!ItemStack.isSameItemSameComponents(cell, st)
                        || cell.getCount() >= cell.getMaxStackSize())) continue;
                source[k] = s;
                used[s]++;
            }
            if (source[k] < 0) return false;
        }
        for (int k = 0; k < ings.size(); k++) {
            if (source[k] < 0) continue;
            ItemStack one = inv.removeItem(source[k], 1);
            ItemStack cell = craftSlots.getItem(cells[k]);
            craftSlots.setItem(cells[k], cell.isEmpty() ? one : cell.copyWithCount(cell.getCount() + 1));
        }
        return true;
    }

    /** Grid cell of each ingredient: shaped recipes from the top-left corner, shapeless ones in order; null if too big. */
    private int[] layout(CraftingRecipe recipe) {
        int gw = craftSlots.getWidth();
        int n = recipe.getIngredients().size();
        int[] cells = new int[n];
        if (recipe instanceof ShapedRecipe s) {
            if (s.getWidth() > gw || s.getHeight() > craftSlots.getHeight()) return null;
            for (int k = 0; k < n; k++) cells[k] = (k / s.getWidth()) * gw + k % s.getWidth();
        } else {
            if (n > craftSlots.getContainerSize()) return null;
            for (int k = 0; k < n; k++) cells[k] = k;
        }
        return cells;
    }

    private boolean matches(CraftingRecipe recipe) {
        List<Ingredient> ings = recipe.getIngredients();
        int gw = craftSlots.getWidth(), gh = craftSlots.getHeight();
        if (recipe instanceof ShapedRecipe s) {
            int minR = gh, maxR = -1, minC = gw, maxC = -1;
            for (int i = 0; i < gw * gh; i++) {
                if (craftSlots.getItem(i).isEmpty()) continue;
                minR = Math.min(minR, i / gw);
                maxR = Math.max(maxR, i / gw);
                minC = Math.min(minC, i % gw);
                maxC = Math.max(maxC, i % gw);
            }
            if (maxR < 0 || maxR - minR + 1 != s.getHeight() || maxC - minC + 1 != s.getWidth()) return false;
            return fits(ings, s.getWidth(), s.getHeight(), minR, minC, false)
                    || fits(ings, s.getWidth(), s.getHeight(), minR, minC, true);
        }
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < gw * gh; i++) if (!craftSlots.getItem(i).isEmpty()) items.add(craftSlots.getItem(i));
        List<Ingredient> needed = new ArrayList<>();
        for (Ingredient ing : ings) if (!ing.isEmpty()) needed.add(ing);
        return !needed.isEmpty() && needed.size() == items.size() && assign(needed, items, 0, new boolean[items.size()]);
    }

    private boolean fits(List<Ingredient> ings, int w, int h, int top, int left, boolean mirrored) {
        int gw = craftSlots.getWidth();
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                Ingredient ing = ings.get(r * w + (mirrored ? w - 1 - c : c));
                ItemStack st = craftSlots.getItem((top + r) * gw + left + c);
                if (ing.isEmpty() ? !st.isEmpty() : st.isEmpty() || !ing.test(st)) return false;
            }
        }
        return true;
    }

    /** Shapeless matching: every ingredient takes a different grid item. */
    private static boolean assign(List<Ingredient> needed, List<ItemStack> items, int k, boolean[] used) {
        if (k == needed.size()) return true;
        for (int i = 0; i < items.size(); i++) {
            if (used[i] || !needed.get(k).test(items.get(i))) continue;
            used[i] = true;
            if (assign(needed, items, k + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }
}
