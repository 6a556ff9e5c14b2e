/*
 * Finds the nodes of a material tree that craft a given item and re-expands them under new
 * preferences. switchableNodes keeps only the topmost expanded node of each chain of same-item
 * nodes, because re-expanding that node replaces its whole subtree, including any nested matches.
 * apply then builds a fresh subtree per node with RecipeExpander.expandSubtree and grafts the
 * fresh root's children onto the existing node. The node's own item and amount stay in place.
 */
package com.talvofen.createclipboardbox.autocraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.level.Level;

/** 材料树的子树切换：找出可切换的节点，并按新的偏好重新展开其子树。 */
public final class SubtreeSwitch {

    private SubtreeSwitch() {
    }

    /** 树中与 target 同物品、已展开（非原材料且有子节点）、且没有同物品已展开祖先的节点。 */
    public static List<RecipeTree.Node> switchableNodes(RecipeTree tree, ItemStack target) {
        List<RecipeTree.Node> out = new ArrayList<>();
        if (tree == null || target == null || target.isEmpty()) {
            return out;
        }
        // For example, if an expanded ingot node has another expanded ingot node below it, only
        // the upper one is returned.
        for (RecipeTree.Node n : tree.allNodes()) {
            if (!n.raw && !n.children.isEmpty() && RecipeUtils.isSame(n.item, target)
                    && !hasMatchedAncestor(n, target)) {
                out.add(n);
            }
        }
        return out;
    }

    /** 是否存在与 target 同物品且已展开的祖先节点。 */
    private static boolean hasMatchedAncestor(RecipeTree.Node n, ItemStack target) {
        for (RecipeTree.Node p = n.parent; p != null; p = p.parent) {
            if (!p.raw && !p.children.isEmpty() && RecipeUtils.isSame(p.item, target)) {
                return true;
            }
        }
        return false;
    }

    /** 对每个节点用 {@link RecipeExpander#expandSubtree} 重新展开（{@code forced} 非 null 时作为首步配方），
     *  就地替换其子节点。返回成功替换的子树数。 */
    public static int apply(RecipeTree tree, List<RecipeTree.Node> nodes, List<String> prefs,
                            CraftingRecipe forced, Level level) {
        if (tree == null || nodes == null || nodes.isEmpty() || level == null) {
            return 0;
        }
        int ok = 0;
        for (RecipeTree.Node n : nodes) {
            RecipeTree fresh;
            try {
                // The node's own amount is passed, so the rebuilt quantities still fit what the
                // parent needs.
                fresh = RecipeExpander.expandSubtree(n.item, n.amount, level, prefs, forced);
            } catch (RuntimeException ignored) {
                // 展开失败的节点跳过，不中断其余节点。
                continue;
            }
            if (fresh == null || fresh.roots().isEmpty()) {
                continue;
            }
            // Only the first root of the fresh tree is used; its children become n's children.
            RecipeTree.Node newRoot = fresh.roots().get(0);
            tree.replaceChildren(n, newRoot.children);
            // The new children still point at newRoot from the fresh tree. They are re-linked to n
            // so that upward walks such as hasMatchedAncestor follow the real tree.
            for (RecipeTree.Node c : n.children) {
                c.parent = n;
            }
            // Both flags are cleared because n now has a full child list again.
            n.raw = false;
            n.truncated = false;
            ok++;
        }
        return ok;
    }
}
