/*
 * Holds the recorded expansion tree and the operations later applied to it: editing children,
 * recomputing depths and ids, user cuts, flattening for display, leaf totals (the front list) and
 * a text signature for comparing trees. Nodes are made through createNode, which assigns ids and
 * counts them against MAX_NODES. RecipeTreeBuilder uses hasBudget, releaseNodes and markTruncated
 * to keep that count in line with the nodes it keeps. Depth, ids and nodeCount are stored rather
 * than derived, so after children are edited the recompute and reassign methods must run to bring
 * them back in line.
 */
package com.talvofen.createclipboardbox.autocraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/**
 * 展开过程记录下的完整配方树：节点是物品及其总数量，子节点是所用配方的原料。
 */
public final class RecipeTree {

    /** 总节点上限——超过后不再创建节点，并标记 {@link #truncated}。 */
    public static final int MAX_NODES = 20_000;

    /** 树节点。{@code item} 以数量 1 的副本保存。 */
    public static final class Node {
        /**
         * Assigned by createNode and renumbered by reassignIds; the signature does not include it.
         */
        public int id;
        public final ItemStack item;
        /** 本节点所需物品总数量。 */
        public int amount;
        /** 深度，根为 0。 */
        public int depth;
        /** 父节点（根为 null）。 */
        public Node parent;
        /** 配方原料。 */
        public final List<Node> children = new ArrayList<>();

        /** 原材料端点。 */
        public boolean raw;
        /** 因循环被打断。 */
        public boolean cycle;
        /** 被截断。 */
        public boolean truncated;
        /** 所用候选配方的序号；-1 = 无。 */
        public int recipeIndex = -1;

        /** 版面坐标。 */
        public float x, y;

        Node(int id, ItemStack item, int amount, int depth, Node parent) {
            this.id = id;
            this.item = item;
            this.amount = amount;
            this.depth = depth;
            this.parent = parent;
        }

        public boolean isRoot() {
            return parent == null;
        }

        /** 显示叶 = 原材料端、被截断、被切或无子项。 */
        public boolean isDisplayLeaf() {
            // This check treats the cut field as making a leaf, whereas collectFront consults only
            // its predicate and ignores the field.
            return raw || truncated || cut || children.isEmpty();
        }

        /** 用户标记：在此处切断，不再展开其后代。根不可切。 */
        public boolean cut;
    }

    private final List<Node> roots = new ArrayList<>();
    private int nextId;
    private int nodeCount;
    private boolean truncated;

    RecipeTree() { }

    /** 仅单元测试：空树，可用 {@link #createNode} / {@link #addRoot} 自造树。 */
    public static RecipeTree forTest() { return new RecipeTree(); }

    /** 创建新的未挂接节点并计入节点数。 */
    public Node createNode(ItemStack item, int amount, int depth) {
        // The node starts unattached, and the caller links it through addRoot or a builder commit.
        // The count rises even if the node is never attached, until releaseNodes returns it.
        Node n = new Node(nextId++, RecipeUtils.copyCountOne(item), amount, depth, null);
        nodeCount++;
        return n;
    }

    /** 把已建节点挂为根。 */
    public void addRoot(Node n) {
        if (n != null) roots.add(n);
    }

    void markTruncated() { this.truncated = true; }

    /** 把 {@code count} 个被丢弃的节点归还预算。 */
    void releaseNodes(int count) {
        // Clamped at 0 so over-releasing cannot make the count negative; non-positive counts are
        // ignored.
        if (count > 0) nodeCount = Math.max(0, nodeCount - count);
    }

    boolean hasBudget() {
        // Creation is allowed while the count is below MAX_NODES, so the count can reach exactly
        // MAX_NODES.
        return nodeCount < MAX_NODES;
    }

    public List<Node> roots() { return roots; }

    public int nodeCount() { return nodeCount; }

    public boolean truncated() { return truncated; }

    /** 最大节点深度（根 0）。空树 0。 */
    public int maxDepth() {
        int d = 0;
        // Reads the stored depth fields, which can be stale after replaceChildren until
        // recomputeDepth runs.
        for (Node n : allNodes()) d = Math.max(d, n.depth);
        return d;
    }

    /** 所有节点，先序平铺。 */
    public List<Node> allNodes() {
        // nodeCount is only a capacity hint here; the list holds whatever is reachable from the
        // roots.
        List<Node> out = new ArrayList<>(nodeCount);
        for (Node r : roots) collectAll(r, out);
        return out;
    }

    private static void collectAll(Node n, List<Node> out) {
        out.add(n);
        for (Node c : n.children) collectAll(c, out);
    }

    /**
     * 把 {@code target} 的子项换成 {@code newChildren}（跳过 null）。
     *
     * @return 被移除的子树节点总数；{@code target} 为 null 时为 0
     */
    public int replaceChildren(Node target, List<Node> newChildren) {
        if (target == null) return 0;
        int removed = 0;
        // Sizes are taken before clearing. Neither nodeCount nor the new children's depths change
        // here, so callers rely on the return value and on recomputeDepth.
        for (Node c : target.children) removed += subtreeSizeOf(c);
        target.children.clear();
        if (newChildren != null) {
            for (Node c : newChildren) {
                if (c == null) continue;
                c.parent = target;
                target.children.add(c);
            }
        }
        return removed;
    }

    /** 以 {@code node} 当前深度为准重算其子树深度。 */
    public void recomputeDepth(Node node) {
        if (node == null) return;
        // The node keeps its own depth, and its descendants become depth+1, depth+2 and so on.
        setDepth(node, node.depth);
    }

    /** 从每个根（深度 0）重算整棵树的深度。 */
    public void recomputeDepthFromRoots() {
        for (Node r : roots) setDepth(r, 0);
    }

    private static void setDepth(Node n, int depth) {
        n.depth = depth;
        for (Node c : n.children) setDepth(c, depth + 1);
    }

    /** 按先序重新编号并重算节点数。 */
    public void reassignIds() {
        int[] counter = {0};
        int[] count = {0};
        for (Node r : roots) renumber(r, counter, count);
        // Ids become dense from 0 in preorder, and nextId continues after them. nodeCount now
        // equals the number of reachable nodes, dropping any count left over from detached nodes.
        nextId = counter[0];
        nodeCount = count[0];
    }

    private static void renumber(Node n, int[] counter, int[] count) {
        n.id = counter[0]++;
        count[0]++;
        for (Node c : n.children) renumber(c, counter, count);
    }

    /** 以 {@code n} 为根的子树节点数。 */
    public static int subtreeSizeOf(Node n) {
        // The node itself is counted, so a leaf gives 1 and a node with two leaf children gives 3.
        int size = 1;
        for (Node c : n.children) size += subtreeSizeOf(c);
        return size;
    }

    /** 清除子树上的截断标记。 */
    public static void clearMarks(Node n) {
        // Clears only the node flags; the tree-wide truncated flag stays as it is.
        n.truncated = false;
        for (Node c : n.children) clearMarks(c);
    }

    public void setTruncated(boolean value) { this.truncated = value; }

    // ─── 切断 ───

    /** 设置或取消切断。根忽略。切断时清除其后代上的切断标记。 */
    public void setCut(Node node, boolean cut) {
        if (node == null || node.isRoot()) return;
        node.cut = cut;
        // Clearing cuts below means cuts never nest. Removing a cut later does not restore the
        // cuts that were cleared.
        if (cut) clearCutsBelow(node);
    }

    private static void clearCutsBelow(Node node) {
        for (Node c : node.children) { c.cut = false; clearCutsBelow(c); }
    }

    public void clearCuts() {
        for (Node n : allNodes()) n.cut = false;
    }

    public int cutCount() {
        int n = 0;
        for (Node x : allNodes()) if (x.cut) n++;
        return n;
    }

    // ─── 可见性 / 前线 ───

    /** 可见节点：被切节点自身可见，其后代不可见。 */
    public List<Node> visibleNodes() {
        List<Node> out = new ArrayList<>(nodeCount);
        for (Node r : roots) collectVisible(r, out);
        return out;
    }

    private static void collectVisible(Node n, List<Node> out) {
        out.add(n);
        // A root with cut set still shows its children.
        if (n.cut && !n.isRoot()) return;
        for (Node c : n.children) collectVisible(c, out);
    }

    /** 前线：所有叶子按物品（含组件）合并的数量。 */
    public Map<ItemStack, Integer> frontList() { return frontList(null); }

    /**
     * 前线：所有叶子按 {@link RecipeUtils.StackKey} 合并的数量。{@code isCut} 对非根节点返回 true 时，
     * 该节点被当作叶子。
     */
    public Map<ItemStack, Integer> frontList(Predicate<Node> isCut) {
        Map<RecipeUtils.StackKey, Integer> acc = new LinkedHashMap<>();
        // Roots are walked in order and each subtree in preorder, so items appear in the order
        // they are first encountered.
        for (Node r : roots) collectFront(r, isCut, acc);
        Map<ItemStack, Integer> out = new LinkedHashMap<>();
        for (var e : acc.entrySet()) {
            out.put(e.getKey().output(), e.getValue());
        }
        return out;
    }

    private static void collectFront(Node n, Predicate<Node> isCut, Map<RecipeUtils.StackKey, Integer> acc) {
        // The predicate decides, not the cut field, and frontList() passes null, so that overload
        // never stops at cuts.
        if (!n.isRoot() && isCut != null && isCut.test(n)) {
            acc.merge(RecipeUtils.key(n.item), n.amount, Integer::sum);
            return;
        }
        // Descends only through nodes that are not raw, not truncated and have children; every
        // other node adds its own amount. For example, two leaves of one item with amounts 3 and 5
        // give 8.
        if (!n.raw && !n.children.isEmpty() && !n.truncated) {
            for (Node c : n.children) collectFront(c, isCut, acc);
            return;
        }
        acc.merge(RecipeUtils.key(n.item), n.amount, Integer::sum);
    }

    // ─── 签名 ───

    /** {@link #signature()} 达此字符数即停止拼接。 */
    private static final int MAX_SIGNATURE_CHARS = 200_000;

    /**
     * 树形状的确定指纹：每个节点的物品 id、数量、raw/cycle/truncated 标记及按序子项。
     * 超长被截断时追加节点数和前缀哈希。
     */
    public String signature() {
        // The initial capacity is 64 characters per node, with the node count clamped between 1
        // and 512.
        StringBuilder sb = new StringBuilder(64 * Math.max(1, Math.min(nodeCount, 512)));
        for (Node r : roots) appendSignature(r, sb);
        // Past the limit, the node count and a 31-based hash of the first 4096 characters are
        // appended, so the truncated signatures of different trees are less likely to be equal.
        if (sb.length() >= MAX_SIGNATURE_CHARS) {
            int h = 1;
            int limit = Math.min(sb.length(), 4096);
            for (int i = 0; i < limit; i++) h = 31 * h + sb.charAt(i);
            sb.append("#n").append(nodeCount).append("#h").append(Integer.toHexString(h));
        }
        return sb.toString();
    }

    private static void appendSignature(Node n, StringBuilder sb) {
        // The limit is checked per node, so the text can overshoot it by one entry, and pending
        // closing parentheses are still appended.
        if (sb.length() >= MAX_SIGNATURE_CHARS) return;
        // Each node is written as its item id, '*', its amount and its flag letters, followed by
        // its children in parentheses. Node ids, depth, recipeIndex and cut flags are not
        // included.
        sb.append(RecipeUtils.itemId(n.item.getItem())).append('*').append(n.amount);
        if (n.raw) sb.append('r');
        if (n.cycle) sb.append('c');
        if (n.truncated) sb.append('t');
        if (!n.children.isEmpty()) {
            sb.append('(');
            for (Node c : n.children) appendSignature(c, sb);
            sb.append(')');
        }
    }
}
