package com.talvofen.createclipboardbox.client.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * In-screen item picker: a centered popup with a search box, a match-count status line and a paged
 * 8x6 grid of every registered item. Drawn with plain {@link GuiGraphics} calls on a raised Z layer
 * rather than as a vanilla widget, so it owns its own geometry and hit-testing.
 */
public final class ItemPickerPopup {

    public static final int W = 240;
    public static final int H = 180;

    private static final int COLS = 8;
    private static final int ROWS = 6;
    private static final int PER_PAGE = COLS * ROWS;            // 48
    private static final int CELL_W = 26;
    private static final int CELL_H = 20;
    private static final int ICON_DX = 5;
    private static final int ICON_DY = 2;
    private static final int GRID_LEFT = 16;
    private static final int GRID_TOP = 44;
    private static final int FIELD_LEFT = 5;
    private static final int FIELD_TOP = 16;
    private static final int FIELD_W = 230;
    private static final int FIELD_H = 13;
    private static final int MARGIN = 4;
    private static final int MAX_QUERY = 32;
    /**
     * Raised Z offset so the panel and its item icons draw over whatever the host screen has
     * already drawn.
     */
    private static final float POPUP_Z = 200f;

    private static final int COL_PANEL = 0xFF1A1E24;
    private static final int COL_BORDER = 0xFF5A636E;
    private static final int COL_TEXT = 0xFFE8ECF2;
    private static final int COL_HINT = 0xFF8A929C;
    private static final int COL_CELL_HOVER = 0xFF2E4A6B;
    private static final int COL_FIELD = 0xFF0E1116;
    private static final int COL_FIELD_BORDER = 0xFF3A424C;

    /** One catalog row: the held stack + pre-lowercased search keys so {@code refilter} never re-folds. */
    private static final class Entry {
        final ItemStack stack;
        final String nameKey;
        final String pathKey;
        final String idKey;
        final String displayName;
        final String fullId;

        Entry(ItemStack stack, String nameKey, String pathKey, String idKey, String displayName, String fullId) {
            this.stack = stack;
            this.nameKey = nameKey;
            this.pathKey = pathKey;
            this.idKey = idKey;
            this.displayName = displayName;
            this.fullId = fullId;
        }

        boolean matches(String lowerQuery) {
            return nameKey.contains(lowerQuery) || pathKey.contains(lowerQuery) || idKey.contains(lowerQuery);
        }
    }

    /** Cached full catalog (built on the first open, reused by later opens). */
    private static List<Entry> ALL;

    private boolean open;
    /** Set once a close has been requested; clicks and keys are ignored from then on. */
    private boolean closing;
    private String query = "";
    private EditBox searchBox;
    private final List<Entry> matched = new ArrayList<>();
    private int page;
    private int pageCount = 1;
    private Consumer<ItemStack> onPick;

    /**
     * Reused origin scratch buffer - render-thread only.
     */
    private final int[] originBuf = new int[2];

    // -- per-frame hover memoization + literal string caches (render-thread only) --
    private int hoverIndex = -1;
    private List<Component> hoverTooltip;
    // null marks "not yet resolved", so an empty translation is cached too instead of re-resolving every frame.
    private String placeholderText;
    private String titleText;
    private String hintText;
    private String hintShown;
    private String statusText;
    private int statusKeyCount = Integer.MIN_VALUE;
    private int statusKeyPage = Integer.MIN_VALUE;
    private int statusKeyPages = Integer.MIN_VALUE;

    /**
     * Opens the popup preloaded with {@code query}, delivering a copy of the picked stack to {@code onPick}.
     * Clears any previous close request and the cached texts.
     */
    public void open(String query, Consumer<ItemStack> onPick) {
        // A null query is treated as empty, and the query is cut to MAX_QUERY so it agrees with
        // the search box's own max length.
        this.query = query == null ? "" : query;
        if (this.query.length() > MAX_QUERY) {
            this.query = this.query.substring(0, MAX_QUERY);
        }
        this.onPick = onPick;
        this.closing = false;
        this.page = 0;
        this.hoverIndex = -1;
        this.hoverTooltip = null;
        // Mark the text caches stale.
        this.titleText = null;
        this.placeholderText = null;
        this.hintText = null;
        this.hintShown = null;
        this.statusText = null;
        this.statusKeyCount = Integer.MIN_VALUE;
        // An existing search box gets the new query here. On the first open the box is still null
        // and takes the query when render creates it.
        syncSearchBoxValue();
        // Must run before refilter, which iterates ALL and would fail on a null catalog.
        ensureAll();
        // The page was zeroed above, so refilter's clamp always leaves a reopened popup on the
        // first page.
        refilter();
        this.open = true;
    }

    public boolean isOpen() {
        return this.open;
    }

    public boolean isClosing() {
        return this.closing;
    }

    /**
     * Marks the open popup as closing.
     */
    public void requestClose() {
        // A closed popup never becomes closing, so isClosing stays false until the next open.
        if (this.open) {
            this.closing = true;
        }
    }

    public void reset() {
        this.open = false;
        this.closing = false;
        this.onPick = null;
        this.matched.clear();
        this.query = "";
        this.page = 0;
        this.pageCount = 1;
        this.hoverIndex = -1;
        this.hoverTooltip = null;
        if (this.searchBox != null) {
            this.searchBox.setFocused(false);
            this.searchBox.setValue("");
        }
    }

    public int matchCount() {
        return this.matched.size();
    }

    public String query() {
        return this.query;
    }

    /**
     * Created lazily because an EditBox needs a Font, which only arrives with render. Focus is
     * re-asserted on every call, and setCanLoseFocus(false) keeps the box focused between calls.
     */
    private EditBox searchBox(Font font) {
        if (this.searchBox == null) {
            this.searchBox = new EditBox(font, 0, 0, FIELD_W - 8, FIELD_H, Component.empty());
            this.searchBox.setBordered(false);
            this.searchBox.setMaxLength(MAX_QUERY);
            this.searchBox.setTextColor(COL_TEXT);
            this.searchBox.setCanLoseFocus(false);
            this.searchBox.setValue(this.query);
            this.searchBox.moveCursorToEnd(false);
        }
        this.searchBox.setFocused(true);
        return this.searchBox;
    }

    private void syncSearchBoxValue() {
        if (this.searchBox != null) {
            this.searchBox.setValue(this.query);
            this.searchBox.moveCursorToEnd(false);
        }
    }

    private void syncQueryFromBox() {
        if (this.searchBox == null) {
            return;
        }
        String v = this.searchBox.getValue();
        // Keys that leave the text unchanged, such as cursor moves, return here without a refilter
        // or a jump back to page 0.
        if (v.equals(this.query)) {
            return;
        }
        this.query = v.length() > MAX_QUERY ? v.substring(0, MAX_QUERY) : v;
        this.page = 0;
        refilter();
    }

    public int page() {
        return this.page;
    }

    // ============================================================
    // catalog + filtering
    // ============================================================

    /**
     * Builds the full catalog once, on the picker's first open.
     */
    private static void ensureAll() {
        // An empty catalog counts as not built, so it is rebuilt on the next open.
        if (ALL != null && !ALL.isEmpty()) {
            return;
        }
        List<Entry> out = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            if (id == null) {
                continue;
            }
            ItemStack stack = new ItemStack(item);
            // Items that yield an empty stack, such as air, would have no icon in the grid and are
            // left out.
            if (stack.isEmpty()) {
                continue;
            }
            String name;
            // A hover name that throws, or is empty, falls back to the id path so every entry has
            // a non-empty display name.
            try {
                name = stack.getHoverName().getString();
            } catch (RuntimeException e) {
                name = id.getPath();
            }
            if (name.isEmpty()) {
                name = id.getPath();
            }
            out.add(new Entry(stack, name.toLowerCase(Locale.ROOT), id.getPath().toLowerCase(Locale.ROOT),
                    id.toString().toLowerCase(Locale.ROOT), name, id.toString()));
        }
        ALL = out;
    }

    /**
     * Rebuilds {@link #matched} from ALL via a lowercased substring search over name / path / id. An empty
     * query matches everything.
     */
    private void refilter() {
        this.matched.clear();
        // Matched indices shift after a refilter, so a cached tooltip could describe a different
        // entry.
        this.hoverTooltip = null;
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            this.matched.addAll(ALL);
        } else {
            for (Entry e : ALL) {
                if (e.matches(q)) {
                    this.matched.add(e);
                }
            }
        }
        // This is a ceiling division with a floor of one page. For example, 100 matches give (100
        // + 47) / 48 = 3 pages, and 0 matches still give 1 page.
        this.pageCount = Math.max(1, (this.matched.size() + PER_PAGE - 1) / PER_PAGE);
        // Keeps the current page in range when the match list shrinks, for example from page 2
        // down to page 0 of a single page.
        if (this.page > this.pageCount - 1) {
            this.page = this.pageCount - 1;
        }
        if (this.page < 0) {
            this.page = 0;
        }
    }

    // ============================================================
    // geometry + hit-testing
    // ============================================================

    private int[] origin(int screenW, int screenH) {
        // This centres the panel. The shared buffer is overwritten by every call, so callers read
        // both values before calling origin again.
        int x = (screenW - W) / 2;
        int y = (screenH - H) / 2;
        // Keep it fully on-screen (matters only on a tiny window).
        if (x + W > screenW - MARGIN) {
            x = screenW - W - MARGIN;
        }
        if (y + H > screenH - MARGIN) {
            y = screenH - H - MARGIN;
        }
        // These clamps run last, so a window narrower than W + 2*MARGIN pins the panel at MARGIN.
        // For example, with screenW 200, x goes from -20 to -44 and then to 4, and the panel
        // overflows the right edge.
        if (x < MARGIN) {
            x = MARGIN;
        }
        if (y < MARGIN) {
            y = MARGIN;
        }
        this.originBuf[0] = x;
        this.originBuf[1] = y;
        return this.originBuf;
    }

    private int slotAt(int screenW, int screenH, double mouseX, double mouseY) {
        int[] o = origin(screenW, screenH);
        int gx = o[0] + GRID_LEFT;
        int gy = o[1] + GRID_TOP;
        // This check has to come before the division. Casting to int truncates toward zero, so an
        // offset of -0.5 would otherwise land in column 0.
        if (mouseX < gx || mouseY < gy) {
            return -1;
        }
        int col = (int) ((mouseX - gx) / CELL_W);
        int row = (int) ((mouseY - gy) / CELL_H);
        if (col < 0 || col >= COLS || row < 0 || row >= ROWS) {
            return -1;
        }
        // For example, page 1, row 2, column 3 gives 48 + 16 + 3 = 67.
        int idx = this.page * PER_PAGE + row * COLS + col;
        // Empty cells on the last page map to -1, so clicks and hover there do nothing.
        return idx < this.matched.size() ? idx : -1;
    }

    // ============================================================
    // input
    // ============================================================

    /**
     * True if {@code (mouseX,mouseY)} is inside the popup panel.
     */
    public boolean contains(int screenW, int screenH, double mouseX, double mouseY) {
        if (!this.open) {
            return false;
        }
        int[] o = origin(screenW, screenH);
        // Ranges are half-open, so the pixel at x + W is outside the panel.
        return mouseX >= o[0] && mouseX < o[0] + W && mouseY >= o[1] && mouseY < o[1] + H;
    }

    /**
     * Routes a click. Returns true iff the popup is open and the click lands inside it. Clicking the search
     * strip forwards to the search box; a grid cell picks that item (a click past the last match is
     * swallowed).
     */
    public boolean mouseClicked(int screenW, int screenH, double mouseX, double mouseY, int button) {
        if (!this.open) {
            return false;
        }
        if (!contains(screenW, screenH, mouseX, mouseY)) {
            return false;
        }
        // Right or middle clicks, and any click while closing, are consumed without acting, so
        // they never reach the screen underneath.
        if (button != 0 || this.closing) {
            return true;
        }
        int[] o = origin(screenW, screenH);
        int fx = o[0] + FIELD_LEFT;
        int fy = o[1] + FIELD_TOP;
        if (mouseX >= fx && mouseX < fx + FIELD_W && mouseY >= fy && mouseY < fy + FIELD_H) {
            if (this.searchBox != null) {
                this.searchBox.mouseClicked(mouseX, mouseY, button);
            }
            return true;
        }
        int idx = slotAt(screenW, screenH, mouseX, mouseY);
        if (idx >= 0) {
            // The callback is read before requestClose. The picked stack is a copy, so the
            // callback cannot modify the shared catalog stack. Closing is already set when the
            // callback runs.
            Consumer<ItemStack> cb = this.onPick;
            ItemStack pick = this.matched.get(idx).stack.copy();
            requestClose();
            if (cb != null) {
                cb.accept(pick);
            }
        }
        return true;
    }

    /** Forwards drags inside the panel to the search box (text selection). */
    public boolean mouseDragged(int screenW, int screenH, double mouseX, double mouseY, int button) {
        if (!this.open || this.closing || this.searchBox == null) {
            return false;
        }
        if (!contains(screenW, screenH, mouseX, mouseY)) {
            return false;
        }
        // Zero deltas are passed because the search box selection uses only the current mouse
        // position.
        return this.searchBox.mouseDragged(mouseX, mouseY, button, 0.0, 0.0);
    }

    /** Ends a drag-select in the search box (see {@link #mouseDragged}). */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Unlike clicks and drags, a release is forwarded even while closing, so a drag that
        // started before the close still ends.
        if (!this.open || this.searchBox == null) {
            return false;
        }
        return this.searchBox.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Scrolls one page per notch, clamped to the page range.
     */
    public boolean scroll(double scrollY) {
        if (!this.open || scrollY == 0) {
            return false;
        }
        // Only the sign matters: each scroll event moves exactly one page, however large scrollY
        // is.
        int step = scrollY > 0 ? 1 : -1;
        this.page = Math.max(0, Math.min(this.pageCount - 1, this.page + step));
        return true;
    }

    /**
     * Feeds a typed printable char to the search box (and refilters). Control chars and Ctrl/Alt chords are
     * not consumed, so they fall through to the host.
     */
    public boolean charTyped(char c, int modifiers) {
        if (!this.open || this.closing) {
            return false;
        }
        // Control characters and DEL are left for the host screen.
        if (c < 32 || c == 127) {
            return false;
        }
        if ((modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_ALT)) != 0) {
            return false;
        }
        EditBox box = this.searchBox;
        if (box == null) {
            return false;
        }
        if (box.charTyped(c, modifiers)) {
            syncQueryFromBox();
            return true;
        }
        return false;
    }

    /**
     * Esc requests the close and is consumed; Enter picks the match when there is exactly one and is consumed;
     * other keys go to the search box (refiltering on change) and fall through when it ignores them.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!this.open || this.closing) {
            return false;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            requestClose();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // With zero matches or several matches, Enter picks nothing but is still consumed.
            if (this.matched.size() == 1) {
                Consumer<ItemStack> cb = this.onPick;
                ItemStack pick = this.matched.get(0).stack.copy();
                requestClose();
                if (cb != null) {
                    cb.accept(pick);
                }
            }
            return true;
        }
        EditBox box = this.searchBox;
        if (box == null) {
            return false;
        }
        if (box.keyPressed(keyCode, scanCode, modifiers)) {
            syncQueryFromBox();
            return true;
        }
        return false;
    }

    // ============================================================
    // render
    // ============================================================

    /**
     * Draws the popup on a raised Z layer (flushing pending batches first) and returns true iff the mouse is
     * over the panel.
     */
    public boolean render(GuiGraphics gg, Font font, int screenW, int screenH, double mouseX, double mouseY) {
        if (!this.open) {
            return false;
        }
        int[] o = origin(screenW, screenH);
        int px = o[0];
        int py = o[1];
        // Flushing first draws what is already batched under the popup, before the Z translation
        // takes effect.
        gg.flush();
        gg.pose().pushPose();
        try {
            gg.pose().translate(0, 0, POPUP_Z);
            renderInner(gg, font, px, py, screenW, screenH, mouseX, mouseY);
        } finally {
            gg.pose().popPose();
        }
        return contains(screenW, screenH, mouseX, mouseY);
    }

    private void renderInner(GuiGraphics gg, Font font, int px, int py, int screenW, int screenH, double mouseX,
                             double mouseY) {
        // drop shadow, panel and border
        gg.fill(px + 3, py + 3, px + W + 3, py + H + 3, 0x60000000);
        gg.fill(px, py, px + W, py + H, COL_PANEL);
        gg.fill(px, py, px + W, py + 1, COL_BORDER);
        gg.fill(px, py + H - 1, px + W, py + H, COL_BORDER);
        gg.fill(px, py, px + 1, py + H, COL_BORDER);
        gg.fill(px + W - 1, py, px + W, py + H, COL_BORDER);

        if (this.titleText == null) {
            this.titleText = Component.translatable("gui.createclipboardbox.picker.title").getString();
        }
        gg.drawString(font, this.titleText, px + 6, py + 4, COL_TEXT, false);

        renderSearch(gg, font, px, py, mouseX, mouseY);

        // Match-count / page status line.
        renderStatus(gg, font, px, py);

        renderGrid(gg, font, px, py, screenW, screenH, mouseX, mouseY);

        // Footer hint line, clipped to the panel's inner width.
        if (this.hintText == null) {
            this.hintText = Component.translatable("gui.createclipboardbox.picker.hint").getString();
            // Clipped once, when the hint text is resolved, to W - 12 = 228 px. Both strings are
            // refreshed together on the next open.
            this.hintShown = font.plainSubstrByWidth(this.hintText, W - 12);
        }
        gg.drawString(font, this.hintShown, px + 6, py + H - 12, COL_HINT, false);
    }

    /**
     * Draws the search strip and the search box, with a placeholder while the box is empty.
     */
    private void renderSearch(GuiGraphics gg, Font font, int px, int py, double mouseX, double mouseY) {
        int fx = px + FIELD_LEFT;
        int fy = py + FIELD_TOP;
        gg.fill(fx, fy, fx + FIELD_W, fy + FIELD_H, COL_FIELD);
        gg.fill(fx, fy, fx + FIELD_W, fy + 1, COL_FIELD_BORDER);
        gg.fill(fx, fy + FIELD_H - 1, fx + FIELD_W, fy + FIELD_H, COL_FIELD_BORDER);
        EditBox box = searchBox(font);
        // The box is repositioned every frame because the panel origin changes with the screen
        // size.
        box.setX(fx + MARGIN);
        box.setY(fy + 3);
        box.setWidth(FIELD_W - 2 * MARGIN);
        if (box.getValue().isEmpty()) {
            // The placeholder is drawn before the box so the box's cursor renders over it.
            if (this.placeholderText == null) {
                this.placeholderText = Component.translatable("gui.createclipboardbox.picker.placeholder").getString();
            }
            gg.drawString(font, this.placeholderText, fx + MARGIN, fy + 3, COL_HINT, false);
        }
        box.render(gg, (int) mouseX, (int) mouseY, 0f);
    }

    private void renderStatus(GuiGraphics gg, Font font, int px, int py) {
        // Re-resolved only when the (count, page, pages) key changes.
        if (this.statusKeyCount != this.matched.size()
                || this.statusKeyPage != this.page
                || this.statusKeyPages != this.pageCount) {
            this.statusKeyCount = this.matched.size();
            this.statusKeyPage = this.page;
            this.statusKeyPages = this.pageCount;
            this.statusText = Component.translatable("gui.createclipboardbox.picker.status",
                            this.statusKeyCount, this.statusKeyPage + 1, this.statusKeyPages)
                    .getString();
        }
        gg.drawString(font, this.statusText, px + 6, py + 32, COL_HINT, false);
    }

    private void renderGrid(GuiGraphics gg, Font font, int px, int py, int screenW, int screenH, double mouseX,
                            double mouseY) {
        // Hover is tracked only here, so tooltip() reflects the most recently rendered frame.
        int hover = slotAt(screenW, screenH, mouseX, mouseY);
        if (hover != this.hoverIndex) {
            this.hoverIndex = hover;
            this.hoverTooltip = null;
        }
        int base = this.page * PER_PAGE;
        // On the last page only the remainder is drawn. For example, 100 matches on page 2 give
        // base 96 and limit 4.
        int limit = Math.min(PER_PAGE, this.matched.size() - base);
        for (int i = 0; i < limit; i++) {
            int idx = base + i;
            int cx = px + GRID_LEFT + (i % COLS) * CELL_W;
            int cy = py + GRID_TOP + (i / COLS) * CELL_H;
            if (idx == hover) {
                gg.fill(cx, cy, cx + CELL_W, cy + CELL_H, COL_CELL_HOVER);
                gg.fill(cx, cy, cx + CELL_W, cy + 1, COL_BORDER);
                gg.fill(cx, cy + CELL_H - 1, cx + CELL_W, cy + CELL_H, COL_BORDER);
                gg.fill(cx, cy, cx + 1, cy + CELL_H, COL_BORDER);
                gg.fill(cx + CELL_W - 1, cy, cx + CELL_W, cy + CELL_H, COL_BORDER);
            }
            gg.renderItem(this.matched.get(idx).stack, cx + ICON_DX, cy + ICON_DY);
        }
    }

    /**
     * The hovered entry's tooltip (display name over its full id), cached until the hovered slot changes.
     * Null when the popup is closed or nothing is hovered.
     */
    public List<Component> tooltip() {
        if (!this.open) {
            return null;
        }
        // The bounds are rechecked because a refilter since the last frame can shrink matched
        // below the stored hover index.
        if (this.hoverIndex < 0 || this.hoverIndex >= this.matched.size()) {
            return null;
        }
        if (this.hoverTooltip == null) {
            Entry e = this.matched.get(this.hoverIndex);
            List<Component> lines = new java.util.ArrayList<>(2);
            lines.add(Component.literal(e.displayName).withStyle(ChatFormatting.WHITE));
            lines.add(Component.literal(e.fullId).withStyle(ChatFormatting.DARK_GRAY));
            this.hoverTooltip = lines;
        }
        return this.hoverTooltip;
    }

    /** Drops the cached catalog so the next open rebuilds it. */
    public static void clearCacheForTest() {
        // The next open rebuilds the catalog from the item registry.
        ALL = null;
    }
}
