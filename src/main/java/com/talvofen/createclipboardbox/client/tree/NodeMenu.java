package com.talvofen.createclipboardbox.client.tree;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Context menu: a header strip and one clickable row per item, drawn with plain {@link GuiGraphics}
 * calls on a raised Z layer and clamped on-screen near its anchor.
 */
public final class NodeMenu {

    public static final int W = 132;
    public static final int ROW_H = 18;
    public static final int HEADER_H = 14;
    private static final int PAD_BOTTOM = 4;
    /** Offset of the menu's top-left corner below-right of its anchor. */
    private static final int OFFSET = 6;
    private static final int MARGIN = 4;
    private static final int TEXT_INSET = 5;
    private static final float POPUP_Z = 200f;

    private static final int COL_BG = 0xFF101418;
    private static final int COL_BORDER = 0xFF808A96;
    private static final int COL_HEADER = 0xFF141A22;
    private static final int COL_HEADER_ACCENT = 0xFF3E6C99;
    private static final int COL_SEPARATOR = 0xFF2A323C;
    private static final int COL_HOVER = 0x40FFFFFF;
    private static final int COL_TEXT = 0xFFE0E0E0;
    private static final int COL_TEXT_HOVER = 0xFFFFFFFF;

    /** One menu row: label + the action to run on click. */
    public record Item(Component label, Runnable onPick) {
    }

    private final List<Item> items = new ArrayList<>();
    private int anchorX;
    private int anchorY;
    private int hoverRow = -1;
    /** True while the hovered row's label was drawn truncated - drives the full-label tooltip. */
    private boolean hoverTruncated;
    private boolean opened;
    /** Set once a close has been requested. */
    private boolean closing;

    /**
     * Opens the menu near the given anchor (screen coords). A null or empty {@code items} leaves the menu
     * closed.
     */
    public void open(List<Item> items, double anchorX, double anchorY) {
        // Items are copied into this menu's own list, so later edits to the caller's list do not
        // change the open menu.
        this.items.clear();
        this.hoverRow = -1;
        this.hoverTruncated = false;
        this.closing = false;
        // Anchors are floored, so a fractional pointer position such as 10.7 maps to pixel 10.
        this.anchorX = (int) Math.floor(anchorX);
        this.anchorY = (int) Math.floor(anchorY);
        if (items == null || items.isEmpty()) {
            this.opened = false;
            return;
        }
        this.items.addAll(items);
        this.opened = true;
    }

    public boolean isOpen() {
        return opened;
    }

    public boolean isClosing() {
        return closing;
    }

    public void requestClose() {
        if (opened) {
            closing = true;
        }
    }

    public void reset() {
        opened = false;
        closing = false;
        hoverRow = -1;
        hoverTruncated = false;
        items.clear();
    }

    public int itemCount() {
        return items.size();
    }

    // ============================================================
    // geometry + hit-testing
    // ============================================================

    private int[] origin(int screenW, int screenH) {
        int h = totalHeight();
        // A new array is returned on each call. For example, with anchorX 400 and screenW 420, x =
        // 406 would overflow, so x becomes max(4, 420 - 132 - 4) = 284.
        int x = anchorX + OFFSET;
        int y = anchorY + OFFSET;
        if (x + W > screenW) {
            x = Math.max(MARGIN, screenW - W - MARGIN);
        }
        if (y + h > screenH) {
            // A menu taller than the screen is pinned at MARGIN and runs past the bottom edge.
            y = Math.max(MARGIN, screenH - h - MARGIN);
        }
        if (x < MARGIN) {
            x = MARGIN;
        }
        if (y < MARGIN) {
            y = MARGIN;
        }
        return new int[]{x, y};
    }

    private int totalHeight() {
        // For example, 3 items give 14 + 54 + 4 = 72 px.
        return HEADER_H + items.size() * ROW_H + PAD_BOTTOM;
    }

    public boolean contains(int screenW, int screenH, double mouseX, double mouseY) {
        if (!opened) {
            return false;
        }
        int[] o = origin(screenW, screenH);
        return mouseX >= o[0] && mouseX < o[0] + W && mouseY >= o[1] && mouseY < o[1] + totalHeight();
    }

    private int rowAt(int screenW, int screenH, double mouseX, double mouseY) {
        int[] o = origin(screenW, screenH);
        // Row hit-testing covers the full width including the border, while the hover highlight
        // skips the 1 px border. The header strip and bottom padding return -1.
        if (mouseX < o[0] || mouseX >= o[0] + W) {
            return -1;
        }
        int top = o[1] + HEADER_H;
        for (int i = 0; i < items.size(); i++) {
            int ry = top + i * ROW_H;
            if (mouseY >= ry && mouseY < ry + ROW_H) {
                return i;
            }
        }
        return -1;
    }

    // ============================================================
    // input
    // ============================================================

    /**
     * Returns true iff the menu is open and the click lands inside it. A left click on a row runs its action
     * and then requests the close.
     */
    public boolean mouseClicked(int screenW, int screenH, double mouseX, double mouseY, int button) {
        if (!opened) {
            return false;
        }
        if (!contains(screenW, screenH, mouseX, mouseY)) {
            return false;
        }
        // Only left clicks act. Other buttons, and clicks on the header or padding, are consumed
        // without running anything.
        if (button == 0) {
            int idx = rowAt(screenW, screenH, mouseX, mouseY);
            if (idx >= 0) {
                Item it = items.get(idx);
                try {
                    if (it != null && it.onPick() != null) {
                        it.onPick().run();
                    }
                } finally {
                    // The close is requested in finally, so the menu still closes when the action
                    // throws.
                    requestClose();
                }
            }
        }
        return true;
    }

    // ============================================================
    // render
    // ============================================================

    /**
     * Draws the menu on a raised Z layer (flushing pending batches first) and returns true iff the mouse is
     * over it.
     */
    public boolean render(GuiGraphics gg, Font font, int screenW, int screenH, double mouseX, double mouseY) {
        if (!opened) {
            return false;
        }
        gg.flush();
        gg.pose().pushPose();
        gg.pose().translate(0, 0, POPUP_Z);
        try {
            return renderInner(gg, font, screenW, screenH, mouseX, mouseY);
        } finally {
            gg.pose().popPose();
        }
    }

    private boolean renderInner(GuiGraphics gg, Font font, int screenW, int screenH, double mouseX, double mouseY) {
        int[] o = origin(screenW, screenH);
        int x = o[0];
        int y = o[1];
        int h = totalHeight();

        // Hover and truncation state are rebuilt on every frame, so tooltip() describes the row
        // under the pointer as of the last render.
        hoverRow = -1;
        hoverTruncated = false;

        gg.fill(x, y, x + W, y + h, COL_BG);
        gg.fill(x, y, x + W, y + 1, COL_BORDER);
        gg.fill(x, y + h - 1, x + W, y + h, COL_BORDER);
        gg.fill(x, y, x + 1, y + h, COL_BORDER);
        gg.fill(x + W - 1, y, x + W, y + h, COL_BORDER);
        // header strip with a top accent and a bottom separator
        gg.fill(x + 1, y + 1, x + W - 1, y + HEADER_H, COL_HEADER);
        gg.fill(x + 1, y + 1, x + W - 1, y + 3, COL_HEADER_ACCENT);
        gg.fill(x + 1, y + HEADER_H - 1, x + W - 1, y + HEADER_H, COL_SEPARATOR);

        int rowTop = y + HEADER_H;
        // The text area is 132 - 2*5 = 122 px. Longer labels are clipped to that width and an
        // ellipsis is appended.
        int maxTextW = W - 2 * TEXT_INSET;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            int ry = rowTop + i * ROW_H;
            boolean hovered = mouseX >= x + 1 && mouseX < x + W - 1 && mouseY >= ry && mouseY < ry + ROW_H;
            if (hovered) {
                hoverRow = i;
                gg.fill(x + 1, ry, x + W - 1, ry + ROW_H, COL_HOVER);
            }
            if (it != null && it.label() != null) {
                String label = it.label().getString();
                boolean truncated = font.width(label) > maxTextW;
                if (truncated) {
                    label = font.plainSubstrByWidth(label, maxTextW) + "\u2026";
                    if (hovered) {
                        hoverTruncated = true;
                    }
                }
                gg.drawString(font, label, x + TEXT_INSET, ry + 5, hovered ? COL_TEXT_HOVER : COL_TEXT, false);
            }
        }
        return contains(screenW, screenH, mouseX, mouseY);
    }

    /** The full label of the hovered row when it was drawn truncated; null otherwise. */
    public List<Component> tooltip() {
        // A full-label tooltip is shown only for a hovered row whose label was truncated in the
        // last frame.
        if (!opened || !hoverTruncated) {
            return null;
        }
        if (hoverRow < 0 || hoverRow >= items.size()) {
            return null;
        }
        Item it = items.get(hoverRow);
        if (it == null || it.label() == null) {
            return null;
        }
        List<Component> lines = new ArrayList<>(1);
        lines.add(it.label()); // the full, unclipped label
        return lines;
    }
}
