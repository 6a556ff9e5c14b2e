/*
 * Shows a scrollable, clickable list of recipe candidates for one tree node, drawn in front of
 * other GUI content. `open` resets all state, flattens each variant's rows into entries
 * deduplicated by pattern and capped at `MAX_ENTRIES`, and reports whether anything can be shown.
 * The owning screen then forwards render, click, scroll and tooltip calls with the screen size and
 * mouse position. Every hit test recomputes the same origin from the anchor and screen size, so
 * clicks line up with what was drawn. Picking a row hands its `Entry` to the callback and flags
 * the popup as closing; `reset` clears it for reuse.
 */
package com.talvofen.createclipboardbox.client.tree;

import com.talvofen.createclipboardbox.autocraft.RecipeTree;
import com.talvofen.createclipboardbox.autocraft.RecipeUtils;
import com.talvofen.createclipboardbox.autocraft.VariantRows;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * 组合弹窗：列出某个节点的配方候选。
 *
 * <p>每行为「输出图标  名称   N×原料A + M×原料B …」，单击即把该条目交给选中回调。</p>
 *
 * <p>坐标约定：全部使用屏幕坐标；弹窗放在锚点右下方，并被限制在屏幕范围内。</p>
 */
public final class VariantPopup {

    /** 单项高度。 */
    private static final int ROW_H = 20;
    /** 标题区高度。 */
    private static final int HEADER_H = 14;
    /** 底部翻页区高度。 */
    private static final int FOOTER_H = 12;
    /** 弹窗相对锚点的偏移。 */
    private static final int OFFSET = 6;
    /** 弹窗最多显示的行数，超过靠滚轮/翻页。 */
    private static final int VISIBLE_ROWS = 8;
    /** 内边距。 */
    private static final int MARGIN = 4;
    /** 名称列宽度。 */
    private static final int NAME_COL_W = 58;
    /** 原料摘要起始 x（相对弹窗左边）：图标(16) + 名称列 + 间距。 */
    private static final int SUMMARY_X = 3 + 16 + NAME_COL_W + 6;
    /** 弹窗渲染时的 Z 抬起量。 */
    private static final float POPUP_Z = 200.0F;

    /** 单项：某条配方展示行。 */
    public static final class Entry {
        /**
         * `row` supplies the icon and pattern; `variant` is the candidate the row came from.
         */
        public final VariantRows.Row row;
        public final VariantRows.Variant variant;
        /** 该行对应的原料及数量。 */
        public final Map<RecipeUtils.StackKey, Integer> cells;

        Entry(VariantRows.Row row, VariantRows.Variant variant, Map<RecipeUtils.StackKey, Integer> cells) {
            this.row = row;
            this.variant = variant;
            this.cells = cells;
        }

        /** 名称：优先输出物品名，否则用 pattern。 */
        public String label() {
            // Falls back to the pattern when the icon is null or empty.
            if (row.icon != null && !row.icon.isEmpty()) return row.icon.getHoverName().getString();
            return row.pattern;
        }
    }

    /** 候选条目的上限，防超长列表。 */
    private static final int MAX_ENTRIES = 200;

    /** 候选条目，按 pattern 去重。 */
    private final List<Entry> entries = new ArrayList<>();
    /** 展示用：当前配方序号 + 总配方数（用于弹窗标题）。 */
    private int recipeOrdinal = 1;
    /**
     * `recipeTotal` counts the variants passed to `open`, not the deduplicated entries, so the
     * title total can differ from the number of rows.
     */
    private int recipeTotal = 1;
    /** 触发时记下的节点名（用于弹窗标题）。 */
    private String nodeName = "";

    /**
     * The anchor is in screen coordinates; `origin` offsets the popup from it.
     */
    private int anchorX, anchorY;
    private RecipeTree.Node node;
    /**
     * Index of the first visible entry, kept within 0..`maxScroll` by `clampScroll`.
     */
    private int scroll;
    /** 悬停行的索引，用于 tooltip。-1 = 无。 */
    private int hoverRow = -1;
    /** 选中时回调。 */
    private Consumer<Entry> onPick;

    /** 是否已请求关闭。 */
    private boolean closing;

    VariantPopup() {}

    /**
     * 重置并打开。候选行来自 {@link VariantRows.Variant} 集合，按 pattern 去重。
     *
     * @param variants 配方候选
     * @param node     对应的节点
     * @param anchorX  锚点 x
     * @param anchorY  锚点 y
     * @return 是否有可显示的候选；false 表示没打开
     */
    boolean open(List<VariantRows.Variant> variants, RecipeTree.Node node, String nodeName,
                 int anchorX, int anchorY, Consumer<Entry> onPick) {
        // Every open resets all state, so one instance can be reused for different nodes.
        this.entries.clear();
        this.scroll = 0;
        this.hoverRow = -1;
        this.closing = false;
        this.node = node;
        this.nodeName = nodeName == null ? "" : nodeName;
        this.anchorX = anchorX; this.anchorY = anchorY;
        this.onPick = onPick;
        this.recipeOrdinal = 1;
        this.recipeTotal = variants == null ? 0 : variants.size();

        // On this path the node is already set but entries stay empty, so `isOpen` still reports
        // false.
        if (variants == null || variants.isEmpty()) return false;

        // 按 pattern 去重，保留首见项。
        LinkedHashMap<String, Entry> byPattern = new LinkedHashMap<>();
        for (VariantRows.Variant v : variants) {
            for (VariantRows.Row row : v.rows) {
                // `break` only leaves the inner loop, but every later variant breaks on its first
                // row, so the 200-entry cap holds across variants.
                if (byPattern.size() >= MAX_ENTRIES) break;
                if (row == null || row.pattern == null) continue;
                // The first occurrence wins: when two variants share a pattern, the entry keeps
                // the earlier variant and its cells.
                if (byPattern.containsKey(row.pattern)) continue;
                byPattern.put(row.pattern, new Entry(row, v, v.cellsFor(row)));
            }
        }
        entries.addAll(byPattern.values());
        return !entries.isEmpty();
    }

    /**
     * Needs both a node and at least one entry; a failed `open` or a `reset` makes this false.
     */
    boolean isOpen() { return node != null && !entries.isEmpty(); }
    boolean isClosing() { return closing; }
    /**
     * Only sets the flag; the state is cleared later by `reset`.
     */
    void requestClose() { if (node != null) closing = true; }
    void reset() { closing = false; node = null; entries.clear(); hoverRow = -1; scroll = 0; onPick = null; }

    RecipeTree.Node node() { return node; }
    List<Entry> entries() { return entries; }

    /** 弹窗左上角：锚点右下偏移 OFFSET，超出屏幕时向内收，并保留 MARGIN 边距。 */
    private int[] origin(int screenW, int screenH) {
        int totalH = totalHeight();
        int x = anchorX + OFFSET;
        int y = anchorY + OFFSET;
        // Example: screen width 400 and anchor x 300 give x = 306; 306 + 216 exceeds 400, so x
        // becomes max(4, 400 − 216 − 4) = 180.
        if (x + W > screenW) x = Math.max(MARGIN, screenW - W - MARGIN);
        if (y + totalH > screenH) y = Math.max(MARGIN, screenH - totalH - MARGIN);
        // These final clamps cover negative anchors and screens smaller than the popup, pinning it
        // to the margin even if it then overflows the far edge.
        if (x < MARGIN) x = MARGIN;
        if (y < MARGIN) y = MARGIN;
        return new int[]{x, y};
    }

    /** 计算完整渲染高度。 */
    private int totalHeight() {
        // Example: 3 entries give 14 + 60 + 12 + 4 = 90; 20 entries cap at 8 rows, giving 14 + 160
        // + 12 + 4 = 190.
        return HEADER_H + visibleRowCount() * ROW_H + FOOTER_H + MARGIN;
    }
    /** 实际渲染行数（≤VISIBLE_ROWS）。 */
    private int visibleRowCount() {
        // At least one row of height is reserved even when there are no entries.
        return Math.max(1, Math.min(VISIBLE_ROWS, entries.size()));
    }
    /**
     * Example: 20 entries give a max scroll of 12, and that position shows entries 12 through 19.
     */
    private int maxScroll() { return Math.max(0, entries.size() - VISIBLE_ROWS); }

    /** 是否位于弹窗矩形内。 */
    boolean contains(int screenW, int screenH, double mx, double my) {
        int[] o = origin(screenW, screenH);
        return mx >= o[0] && mx < o[0] + W
                && my >= o[1] && my < o[1] + totalHeight();
    }

    /** @return 点中条目索引，-1 未选中。坐标不在弹窗横向范围内时返回 -1。 */
    int rowAt(int screenW, int screenH, double mx, double my) {
        int[] o = origin(screenW, screenH);
        // Rejects points outside the popup's width first; the header and footer then fall outside
        // every row band below.
        if (mx < o[0] || mx >= o[0] + W) return -1;
        int top = o[1] + HEADER_H;
        int count = visibleRowCount();
        for (int i = 0; i < count; i++) {
            int ry = top + i * ROW_H;
            if (my >= ry && my < ry + ROW_H) {
                int idx = scroll + i;
                // Covers the one placeholder row that appears when there are no entries.
                return idx < entries.size() ? idx : -1;
            }
        }
        return -1;
    }

    /** 滚轮处理：滚轮向下=往后看；位置有变化或无需滚动时返回 true。 */
    boolean scroll(double scrollY) {
        if (scrollY == 0.0) return false;
        int before = scroll;
        // Each event moves exactly one row, whatever its magnitude; a positive value (wheel up)
        // lowers `scroll` and shows earlier rows.
        scroll -= (int) Math.signum(scrollY);
        clampScroll();
        // When nothing can scroll, the event is still reported as handled.
        return scroll != before || maxScroll() == 0;
    }

    /** 翻页：上翻一页 / 下翻一页。 */
    void page(int dir) { scroll += dir * VISIBLE_ROWS; clampScroll(); }
    private void clampScroll() {
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
    }

    /** 鼠标点击命中：点到条目即选中。 */
    boolean mouseClicked(int screenW, int screenH, double mx, double my) {
        if (!contains(screenW, screenH, mx, my)) return false;
        int[] o = origin(screenW, screenH);
        // 底部翻页区
        int top = o[1] + HEADER_H + visibleRowCount() * ROW_H;
        if (my >= top) {
            if (maxScroll() > 0) {
                // 左半上翻，右半下翻。
                if (mx < o[0] + W / 2) page(-1); else page(1);
            }
            // Any click inside the popup returns true, so clicks on the header or footer are
            // handled without picking a row.
            return true;
        }
        int idx = rowAt(screenW, screenH, mx, my);
        if (idx >= 0 && onPick != null) {
            clampScroll();
            // The callback runs before `requestClose`, so it sees the popup still open.
            onPick.accept(entries.get(idx));
            requestClose();
        }
        return true;
    }

    /**
     * 渲染背景 + 标题 + 列表 + 翻页指示。
     *
     * <p><b>层级抬起</b>：先 flush 把之前排队的绘制发出，再对 PoseStack 做 Z 抬起，
     * 使弹窗覆盖在之前画的内容之上。</p>
     */
    boolean render(GuiGraphics gg, Font font, int screenW, int screenH,
                   int mouseX, int mouseY) {
        if (!isOpen()) return false;
        // 先 flush 之前的绘制，后续弹窗 fill 才会排在其后覆盖。
        gg.flush();
        gg.pose().pushPose();
        // The z-lift of 200 puts fills and text in front of items drawn earlier; `popPose` in
        // `finally` restores the pose even if rendering throws.
        gg.pose().translate(0, 0, POPUP_Z);
        try {
            return renderInner(gg, font, screenW, screenH, mouseX, mouseY);
        } finally {
            gg.pose().popPose();
        }
    }

    private boolean renderInner(GuiGraphics gg, Font font, int screenW, int screenH,
                                int mouseX, int mouseY) {
        int[] o = origin(screenW, screenH);
        int x = o[0], y = o[1];
        int h = totalHeight();
        int count = visibleRowCount();
        clampScroll();
        // Recomputed every frame, so `tooltip` follows the mouse position from the latest render.
        hoverRow = -1;

        // 不透明背景 + 1px 边框。
        gg.fill(x, y, x + W, y + h, 0xFF101418);
        gg.fill(x, y, x + W, y + 1, 0xFF808A96);
        gg.fill(x, y + h - 1, x + W, y + h, 0xFF808A96);
        gg.fill(x, y, x + 1, y + h, 0xFF808A96);
        gg.fill(x + W - 1, y, x + W, y + h, 0xFF808A96);

        // 标题：带上“当前/总数”序号。
        String title = nodeName;
        // Example: with three variants passed to `open`, the title reads "name  (1/3)".
        if (recipeTotal > 1) title += "  (" + recipeOrdinal + "/" + recipeTotal + ")";
        // The title is trimmed to W − 10 pixels so long names stay inside the border.
        gg.drawString(font, font.plainSubstrByWidth(title, W - 10),
                x + MARGIN, y + 3, 0xFFFFFFFF, false);

        int rowTop = y + HEADER_H;
        for (int i = 0; i < count; i++) {
            int idx = scroll + i;
            if (idx >= entries.size()) break;
            Entry e = entries.get(idx);
            int ry = rowTop + i * ROW_H;
            // The 1-pixel borders are excluded from the hover area.
            boolean hovered = mouseX >= x + 1 && mouseX < x + W - 1
                    && mouseY >= ry && mouseY < ry + ROW_H;
            if (hovered) hoverRow = idx;
            if (hovered) gg.fill(x + 1, ry, x + W - 1, ry + ROW_H, 0x40FFFFFF);

            // 输出图标缩小到 0.75 倍绘制。
            ItemStack icon = e.row.icon;
            if (icon != null && !icon.isEmpty()) {
                gg.pose().pushPose();
                // The icon is scaled to 12 pixels and placed 3, 2 inside the 20-pixel row.
                gg.pose().translate(x + 3, ry + 2, 0);
                gg.pose().scale(0.75f, 0.75f, 1);
                gg.renderItem(icon, 0, 0);
                gg.pose().popPose();
            }
            gg.drawString(font, font.plainSubstrByWidth(e.label(), NAME_COL_W),
                    x + 3 + 16, ry + 6, 0xFFE0E0E0, false);
            String summary = summarize(e.cells);
            // The summary column starts at `SUMMARY_X` = 83, leaving 216 − 83 − 4 = 129 pixels.
            gg.drawString(font, font.plainSubstrByWidth(summary, W - SUMMARY_X - 4),
                    x + SUMMARY_X, ry + 6, 0xFF9FC4FF, false);
        }

        // 底部翻页指示。
        if (maxScroll() > 0) {
            int footerY = rowTop + count * ROW_H;
            gg.fill(x + 1, footerY, x + W - 1, footerY + 1, 0x30FFFFFF);
            String arrowUp = "\u25B2";
            String arrowDown = "\u25BC";
            gg.drawString(font, arrowUp, x + 5, footerY + 3, 0xFFC0C0C0, false);
            // Ceiling division: 20 entries give 3 pages.
            int pages = (entries.size() + VISIBLE_ROWS - 1) / VISIBLE_ROWS;
            // At the last scroll position the final page number is shown. Example: 20 entries at
            // scroll 12 would compute 12 / 8 + 1 = 2, but this shows 3/3.
            String page = (scroll >= maxScroll() ? pages : scroll / VISIBLE_ROWS + 1) + "/" + pages;
            gg.drawCenteredString(font, Component.literal(page).withStyle(ChatFormatting.GRAY),
                    x + W / 2, footerY + 3, 0xFFC0C0C0);
            gg.drawString(font, arrowDown, x + W - 12, footerY + 3, 0xFFC0C0C0, false);
        } else {
            // 不足一页，底部只显示占位符。
            int footerY = rowTop + count * ROW_H;
            gg.drawString(font, "\u2014", x + 5, footerY + 3, 0xFF666666, false);
        }

        // Tells the caller whether the mouse is currently over the popup.
        return contains(screenW, screenH, mouseX, mouseY);
    }

    private static String summarize(Map<RecipeUtils.StackKey, Integer> cells) {
        if (cells == null || cells.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (Map.Entry<RecipeUtils.StackKey, Integer> e : cells.entrySet()) {
            // At most two ingredients are listed, and a third appends an ellipsis. Example: 4
            // iron, 1 stick and 2 coal give "4×Iron + 1×Stick …".
            if (shown >= 2) { sb.append(" \u2026"); break; }
            if (shown > 0) sb.append(" + ");
            sb.append(e.getValue()).append('\u00D7').append(e.getKey().output().getHoverName().getString());
            shown++;
        }
        return sb.toString();
    }

    /** 当前悬停行的 tooltip：名称 + 原料列表。 */
    List<Component> tooltip() {
        // Returns null when no row was hovered in the last render.
        if (hoverRow < 0 || hoverRow >= entries.size()) return null;
        Entry e = entries.get(hoverRow);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(e.label()).withStyle(ChatFormatting.WHITE));
        if (e.cells != null) {
            for (Map.Entry<RecipeUtils.StackKey, Integer> c : e.cells.entrySet()) {
                // Unlike the row summary, the tooltip lists every ingredient, each on its own
                // indented line.
                lines.add(Component.literal("  " + c.getValue() + "\u00D7 ")
                        .append(c.getKey().output().getHoverName())
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        lines.add(Component.translatable("gui.createclipboardbox.tree.variant.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /**
     * Popup width in pixels, shared by `origin`, the hit tests and drawing.
     */
    public static final int W = 216;
}
