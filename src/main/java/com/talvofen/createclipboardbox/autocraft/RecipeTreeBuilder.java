/*
 * Builds a RecipeTree incrementally alongside a depth-first expansion. Each push opens a frame on
 * a stack, and a successful pop attaches the frame's node to the frame below, or makes it a root
 * when the stack is empty. Failed pops and rollbacks discard nodes and return their count to the
 * tree's budget, so pushes and pops must pair up in nesting order.
 */
package com.talvofen.createclipboardbox.autocraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * 在展开期间增量构建 {@link RecipeTree}。每次展开 push 一个 {@link Frame}，帧攒自身直接子项；
 * 提交时挂到栈顶父帧（栈空则成为根），未提交的帧及其子项被丢弃并归还预算。
 */
public final class RecipeTreeBuilder {

    /** 一帧 = 一次展开。 */
    public static final class Frame {
        /** 本帧节点；预算用尽时为 null。 */
        final RecipeTree.Node node;
        /** 已提交的直接子项。 */
        final List<RecipeTree.Node> children = new ArrayList<>();
        /** 所用候选配方序号。 */
        int recipeIndex = -1;
        /** 原材料端。 */
        boolean raw;
        /** 因循环被打断。 */
        boolean cycle;

        Frame(RecipeTree.Node node) { this.node = node; }
    }

    private final RecipeTree tree = new RecipeTree();
    /** 活动展开栈。 */
    private final Deque<Frame> stack = new ArrayDeque<>();

    private RecipeTreeBuilder() {
    }

    public static RecipeTreeBuilder create() { return new RecipeTreeBuilder(); }

    /** 构建中的树。 */
    public RecipeTree tree() { return tree; }

    /** 开始一次展开：预算允许时创建节点，否则标记截断（帧节点为 null）。 */
    public Frame push(ItemStack output, int demand, int depth) {
        RecipeTree.Node n;
        // The budget is checked on every push. Once it is exhausted, the frame holds no node and
        // the tree is flagged as truncated.
        if (tree.hasBudget()) {
            n = tree.createNode(output, demand, depth);
        } else {
            tree.markTruncated();
            n = null;
        }
        Frame f = new Frame(n);
        stack.push(f);
        return f;
    }

    /** 当前帧已攒子项数，供尝试配方失败后 {@link #rollback}。 */
    public int mark(Frame f) { return f == null ? 0 : f.children.size(); }

    /** 丢弃 {@code mark} 之后攒下的子项，并归还其节点预算。 */
    public void rollback(Frame f, int mark) {
        // Marks outside the range 0 to the current child count are ignored.
        if (f == null || mark < 0 || mark > f.children.size()) return;
        int removed = 0;
        while (f.children.size() > mark) {
            RecipeTree.Node popped = f.children.remove(f.children.size() - 1);
            removed += RecipeTree.subtreeSizeOf(popped);
        }
        tree.releaseNodes(removed);
    }

    /** 归还未提交帧（自身及已攒子项）的节点预算。 */
    private void releaseFrame(Frame f) {
        // A frame without a node was never counted, so there is nothing to return for it.
        if (f == null || f.node == null) return;
        int removed = 1;
        for (RecipeTree.Node c : f.children) removed += RecipeTree.subtreeSizeOf(c);
        tree.releaseNodes(removed);
    }

    public void setRaw(Frame f) {
        if (f != null) f.raw = true;
    }

    public void setCycle(Frame f) {
        if (f != null) f.cycle = true;
    }

    /** 结束一次展开；{@code success} 为 true 时提交。 */
    public void pop(Frame f, boolean success) { pop(f, success, -1); }

    /** 同 {@link #pop(Frame, boolean)}，提交时记录所用配方序号（≥0 才生效）。 */
    public void pop(Frame f, boolean success, int recipeIndex) {
        if (f == null) return;
        // The frame is removed only if it is on top, so an out-of-order pop leaves the stack
        // untouched.
        if (!stack.isEmpty() && stack.peek() == f) stack.pop();
        if (!success || f.node == null) {
            releaseFrame(f);
            return;
        }
        if (recipeIndex >= 0) f.recipeIndex = recipeIndex;
        f.node.raw = f.raw;
        f.node.cycle = f.cycle;
        // Together with the next line, this makes a committed node raw exactly when it has no
        // children, whatever setRaw recorded.
        if (f.children.isEmpty() && !f.raw) f.node.raw = true;  // 无子项即原材料端。
        if (!f.children.isEmpty()) f.node.raw = false;           // 有子项则不是原材料端。
        f.node.recipeIndex = f.recipeIndex;
        f.node.children.addAll(f.children);
        // Parent links are set only at commit, so discarded frames never link into the tree.
        for (RecipeTree.Node c : f.children) c.parent = f.node;

        if (stack.isEmpty()) {
            tree.addRoot(f.node);
        } else {
            // After f is popped, the top frame is its enclosing expansion, which holds f as a
            // child until it commits in turn.
            stack.peek().children.add(f.node);
        }
    }

    /** 添加一个原材料根节点（带循环标记）；预算用尽时只标记截断。 */
    public void addRawRoot(ItemStack output, int demand) {
        if (!tree.hasBudget()) {
            tree.markTruncated();
            return;
        }
        RecipeTree.Node n = tree.createNode(output, demand, 0);
        // Both flags are set regardless of why the caller adds a raw root.
        n.raw = true;
        n.cycle = true;
        tree.addRoot(n);
    }
}
