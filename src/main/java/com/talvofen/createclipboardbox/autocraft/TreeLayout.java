/*
 * Computes drawing coordinates for recipe-tree nodes, roots at the top and leaves at the bottom. A
 * layout pass first computes each subtree's width bottom-up into a static identity-keyed cache,
 * then places roots left to right and centres each child row under its parent. A second pass sets
 * y from each node's depth, so depths must be current, and the returned bounds cover every cell
 * plus padding. The cache is shared by all callers and cleared at the start of each layout.
 */
package com.talvofen.createclipboardbox.autocraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * 蓝图树坐标布局：根在顶、叶在底。
 *
 * 坐标即格子中心，格边长 {@link #NODE}；同层兄弟间隔 {@link #SIBLING_GAP}，
 * 父居其子中心正上方；层距 {@link #LEVEL_GAP}。子树宽度有缓存：结构变更后
 * 由调用方 {@link #invalidateCache()}。
 */
public final class TreeLayout {

    /** 格边长。 */
    public static final int NODE = 24;
    /** 同层兄弟格间隔。 */
    public static final int SIBLING_GAP = 12;
    /** 层高（父子格中心纵距）。 */
    public static final int LEVEL_GAP = 56;
    /** 画布边距。 */
    public static final int PADDING = 40;

    private TreeLayout() {}

    /** 布局结果包围盒（含外边距）。 */
    public record Bounds(float minX, float minY, float maxX, float maxY) {
        public float width() {
            return maxX - minX;
        }

        public float height() {
            return maxY - minY;
        }
    }

    /**
     * 给所有节点赋画布坐标（相对画布原点）；y 随深度递增
     * （根在顶，叶在底），x 由子树宽度居中排布。
     *
     * @return 包围盒（画布尺寸，含外边距）
     */
    public static Bounds layout(List<RecipeTree.Node> roots) {
        // No roots gives zero-size bounds.
        if (roots == null || roots.isEmpty()) return new Bounds(0, 0, 0, 0);
        // Cleared on every call, so widths from an earlier tree cannot leak in.
        WIDTH_CACHE.clear();
        float x = PADDING;
        for (RecipeTree.Node r : roots) {
            subtreeWidth(r);
            // Each root is centred in its own width, e.g. a first root 60 wide sits at x 70 and
            // the next root starts at 40+60+12 = 112.
            r.x = x + widthOf(r) / 2f;
            placeChildren(r);
            x += widthOf(r) + SIBLING_GAP;
        }
        // 包围盒 = 所有格子的最右/最下边 + 外边距
        float maxX = 0, maxY = 0;
        for (RecipeTree.Node r : roots) {
            // Root y is 40+0·56+12 = 52; a depth-1 node sits at 108.
            assignY(r);
            for (RecipeTree.Node n : flat(r)) {
                maxX = Math.max(maxX, n.x + NODE / 2f);
                maxY = Math.max(maxY, n.y + NODE / 2f);
            }
        }
        // The minimum corner is always 28 on both axes, whatever the content.
        return new Bounds(PADDING - NODE / 2f, PADDING - NODE / 2f, maxX + PADDING, maxY + PADDING);
    }

    public static float left(RecipeTree.Node n) {
        return n.x - NODE / 2f;
    }

    public static float top(RecipeTree.Node n) {
        return n.y - NODE / 2f;
    }

    // ===== 内部 =====

    /** 子树所需宽度缓存（IdentityHashMap：按节点身份） */
    private static final Map<RecipeTree.Node, Float> WIDTH_CACHE
            = new IdentityHashMap<>();

    private static float widthOf(RecipeTree.Node n) {
        Float v = WIDTH_CACHE.get(n);
        // On a cache miss it computes and caches the width.
        return v != null ? v : subtreeWidth(n);
    }

    private static float subtreeWidth(RecipeTree.Node n) {
        float w;
        if (n.children.isEmpty()) {
            // Example: three leaf children give 24·3 + 12·2 = 96; a single leaf child gives 24.
            w = NODE;
        } else {
            float sum = 0;
            for (int i = 0; i < n.children.size(); i++) {
                sum += subtreeWidth(n.children.get(i));
                if (i > 0) sum += SIBLING_GAP;
            }
            // Never narrower than one cell, even when children are narrower.
            w = Math.max(NODE, sum);
        }
        WIDTH_CACHE.put(n, w);
        return w;
    }

    private static void placeChildren(RecipeTree.Node parent) {
        if (parent.children.isEmpty()) return;
        float total = 0;
        for (int i = 0; i < parent.children.size(); i++) {
            total += widthOf(parent.children.get(i));
            if (i > 0) total += SIBLING_GAP;
        }
        // Centres the children's block under the parent: parent x 100 with total 96 starts at 52,
        // placing children at 64, 100 and 136.
        float cursor = parent.x - total / 2f;
        for (RecipeTree.Node c : parent.children) {
            float w = widthOf(c);
            c.x = cursor + w / 2f;
            placeChildren(c);
            cursor += w + SIBLING_GAP;
        }
    }

    private static void assignY(RecipeTree.Node n) {
        // 叶在底（距根深度最大），根在顶
        n.y = PADDING + n.depth * LEVEL_GAP + NODE / 2f;
        for (RecipeTree.Node c : n.children) assignY(c);
    }

    private static List<RecipeTree.Node> flat(RecipeTree.Node root) {
        List<RecipeTree.Node> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(RecipeTree.Node n, List<RecipeTree.Node> out) {
        out.add(n);
        for (RecipeTree.Node c : n.children) collect(c, out);
    }

    /** 清宽度缓存（RecipeTree 结构变更后调用） */
    public static void invalidateCache() {
        WIDTH_CACHE.clear();
    }
}
