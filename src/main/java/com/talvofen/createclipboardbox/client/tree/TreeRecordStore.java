/*
 * Keeps a newest-first list of recipe trees for the tree screen, each wrapped in a `Record` that
 * caches a title, icon, signature, truncation flag, selection and cut count. `add` lays out an
 * incoming tree, then either moves the record with the same signature to the front or inserts a
 * new record and drops the oldest ones beyond `MAX_RECORDS`. `addEmpty` does the same for a
 * blank-editor record keyed by the empty signature. After a record's tree is edited in place,
 * `refresh` must run so that ids, depths, layout and the cached fields match it again.
 */
package com.talvofen.createclipboardbox.client.tree;

import com.talvofen.createclipboardbox.autocraft.RecipeTree;
import com.talvofen.createclipboardbox.autocraft.TargetBlueprint;
import com.talvofen.createclipboardbox.autocraft.TreeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * 客户端配方树记录库：保存展开得到的 {@link RecipeTree}，新记录排在最前。
 *
 * <p>上限：<b>10</b>。超过时淘汰最旧的记录。
 * 签名相同的记录会被去重，并挪到最前。</p>
 */
public final class TreeRecordStore {

    /** 最多保留多少份展开树。 */
    public static final int MAX_RECORDS = 10;

    /**
     * 记录条目：配方树 + 缓存的显示用属性（标题、图标）。
     */
    public static final class Record {
        /**
         * The reference is final but the tree itself is edited in place; each edit must be
         * followed by `refresh`.
         */
        public final RecipeTree tree;
        public Component title;
        public ItemStack icon;
        public final long createdAt;
        /**
         * Compared in `add` and `addEmpty` for deduplication; an empty signature marks the
         * blank-editor record.
         */
        public String signature;
        /** 当前选中的节点 id；-1 表示未选中。 */
        public int selectedNodeId = -1;

        /**
         * 上次 refresh 时树是否截断。
         */
        public boolean truncated;

        /**
         * -1 means the cut count has not been computed yet.
         */
        private int cutCache = -1;

        Record(RecipeTree tree, Component title, ItemStack icon, long createdAt, String signature, boolean truncated) {
            this.tree = tree;
            this.title = title;
            this.icon = icon;
            this.createdAt = createdAt;
            this.signature = signature;
            this.truncated = truncated;
        }

        /**
         * 树被修改后的刷新入口：重排节点 id + 重算深度 + 重新布局 + 重新生成签名、标题与图标。
         */
        public void refresh(RecipeTree.Node keepSelected) {
            // The order matters: ids are reassigned before `keepSelected.id` is read below, so the
            // stored selection uses the new id. The layout cache is cleared before re-laying out
            // the roots.
            tree.reassignIds();
            tree.recomputeDepthFromRoots();
            TreeLayout.invalidateCache();
            TreeLayout.layout(tree.roots());
            signature = tree.signature();
            truncated = tree.truncated();
            // `keepSelected` is expected to be a node of this tree; passing null clears the
            // selection.
            selectedNodeId = keepSelected == null ? -1 : keepSelected.id;
            title = buildTitle(tree);
            icon = buildIcon(tree);
            invalidateCutCache();
        }

        /** 切割数（带缓存）。 */
        public int cutCount() {
            // Computed on first request and reused until `invalidateCutCache` resets it.
            if (cutCache < 0) cutCache = tree.cutCount();
            return cutCache;
        }

        /** 清空 cutCache，下次 cutCount 时重算（refresh 已自动调用）。 */
        public void invalidateCutCache() {
            this.cutCache = -1;
        }
    }

    private final List<Record> records = new ArrayList<>();

    /**
     * 新增展开结果。签名去重 + 上限裁剪。
     *
     * @return 刚加入或命中的记录；树为 null 或没有根节点时返回 null
     */
    public Record add(RecipeTree tree) {
        // Null or root-less trees are rejected before `records` is touched.
        if (tree == null || tree.roots().isEmpty()) return null;
        // 加入前对新树统一布局一次。
        TreeLayout.invalidateCache();
        // The layout runs even when the tree turns out to be a duplicate; in that case the
        // incoming tree is discarded and the existing record is returned unchanged.
        TreeLayout.layout(tree.roots());
        String sig = tree.signature();
        // A linear scan, bounded by `MAX_RECORDS` entries.
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).signature.equals(sig)) {
                // 找到重复：把它挪到顶端。
                Record existing = records.remove(i);
                // Example: with `[A, B, C]` and a new tree matching C, the list becomes `[C, A,
                // B]`; the size is unchanged, so nothing is evicted.
                records.add(0, existing);
                return existing;
            }
        }
        Record r = new Record(tree, buildTitle(tree), buildIcon(tree),
                System.currentTimeMillis(), sig, tree.truncated());
        // Example: with 10 records, inserting at index 0 gives 11, and the loop removes the last
        // one, which is the oldest.
        records.add(0, r);
        while (records.size() > MAX_RECORDS) records.remove(records.size() - 1);
        return r;
    }

    /**
     * 追加一条空白编辑器记录（签名为空串）。
     * <p>已有空签名记录时只把它挪到最前，不重复添加。</p>
     */
    public Record addEmpty() {
        // 已存在空签名记录：直接挪到顶端返回，避免重复。
        for (int i = 0; i < records.size(); i++) {
            // The first record with an empty signature is reused and moved to the front.
            if (records.get(i).signature.isEmpty()) {
                Record existing = records.remove(i);
                records.add(0, existing);
                return existing;
            }
        }
        // The blank tree comes from `TargetBlueprint.empty()`; it gets a normal title and icon
        // like any other tree.
        RecipeTree tree = TargetBlueprint.empty().tree();
        Record r = new Record(tree, buildTitle(tree), buildIcon(tree),
                System.currentTimeMillis(), "", tree.truncated());
        records.add(0, r);
        while (records.size() > MAX_RECORDS) records.remove(records.size() - 1);
        return r;
    }

    /**
     * The list view is read-only, so changes go through `add`, `addEmpty` and `clear`. The
     * `Record` objects inside remain mutable.
     */
    public List<Record> records() { return Collections.unmodifiableList(records); }
    public int size() { return records.size(); }
    public boolean isEmpty() { return records.isEmpty(); }
    /**
     * Negative or too-large indices return null instead of throwing.
     */
    public Record get(int index) { return index >= 0 && index < records.size() ? records.get(index) : null; }

    public void clear() { records.clear(); }

    private static Component buildTitle(RecipeTree tree) {
        List<RecipeTree.Node> roots = tree.roots();
        // A tree with no roots gets a translated placeholder title.
        if (roots.isEmpty()) return Component.translatable("gui.createclipboardbox.tree.title.empty");
        String first = roots.get(0).item.getHoverName().getString();
        if (roots.size() == 1) {
            // Example: a single root "Iron Ingot" with amount 4 gives "Iron Ingot x4".
            return Component.literal(first + " x" + roots.get(0).amount)
                    .withStyle(ChatFormatting.WHITE);
        }
        // With several roots, the translation receives the first root's name and the root count.
        return Component.translatable("gui.createclipboardbox.tree.title.multi", first, roots.size())
                .withStyle(ChatFormatting.WHITE);
    }

    private static ItemStack buildIcon(RecipeTree tree) {
        List<RecipeTree.Node> roots = tree.roots();
        // The stack is copied so that setting its count to 1 leaves the root node's stack
        // unchanged.
        ItemStack icon = roots.isEmpty() ? ItemStack.EMPTY : roots.get(0).item.copy();
        if (!icon.isEmpty()) icon.setCount(1);
        return icon;
    }
}
