/*
 * Client-side screen for browsing and editing the recipe trees held in a TreeRecordStore. It has a
 * collapsible record column on the left, a row of buttons along the top, and a canvas that can be
 * panned and zoomed, which draws the selected record's visible nodes and edges. Mouse and key
 * input goes first to whichever of four overlays is open (item picker, amount input, node menu,
 * variant popup). Only after that does it reach the widgets, the record list and the canvas.
 * Structural edits go through a TargetBlueprint cached for the current record, then refresh the
 * record and clear viewInitialized so that fitView recomputes zoom and pan on the next frame.
 * Finishing writes the blueprint's products and materials into the main-hand and off-hand
 * clipboard slots through TreeEditWriter.
 */
package com.talvofen.createclipboardbox.client.tree;

import com.talvofen.createclipboardbox.CreateClipboardBox;
import com.talvofen.createclipboardbox.autocraft.RecipeTree;
import com.talvofen.createclipboardbox.autocraft.RecipeUtils;
import com.talvofen.createclipboardbox.autocraft.SubtreeSwitch;
import com.talvofen.createclipboardbox.autocraft.TargetBlueprint;
import com.talvofen.createclipboardbox.autocraft.TreeLayout;
import com.talvofen.createclipboardbox.autocraft.VariantRows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Extends the vanilla Screen, so the top buttons are drawn by super.render and receive clicks
 * through super.mouseClicked, before any canvas handling runs.
 */
public class RecipeTreeScreen extends Screen {
    /**
     * Width in pixels of the record column. A 1-pixel divider is drawn at x = LIST_W, so the
     * canvas starts one pixel further right.
     */
    private static final int LIST_W = 112;

    /** * 记录栏是否收起。 */
    private boolean listCollapsed;

    /** * 实际可用左列右边界：全收起时为 0，可见时为 LIST_W。 */
    private int listW() {
        // Button placement, the canvas left edge, scroll routing and fitView all read this value,
        // so toggling the column must rebuild the buttons and refit the view.
        return listCollapsed ? 0 : LIST_W;
    }

    /**
     * Height of the button strip. The canvas begins at BAR_H + 1, and fitView centres the tree in
     * the area below the strip.
     */
    private static final int BAR_H = 26;

    /**
     * Each scroll notch multiplies zoom by this factor, so scrollY = 2 gives 1.15² ≈ 1.32. The
     * result is clamped to the range [ZOOM_MIN, ZOOM_MAX].
     */
    private static final float ZOOM_STEP = 1.15f;
    private static final float ZOOM_MIN = 0.25f;
    private static final float ZOOM_MAX = 4f;

    /**
     * A left press whose cursor stays within 4 px of its start point on both axes counts as a
     * click when released, not as a pan.
     */
    private static final double DRAG_THRESHOLD = 4;

    /**
     * Records are looked up by index on every access through current(), which the render path
     * treats as the empty state when it yields null.
     */
    private final TreeRecordStore store;
    private final Runnable onClosed;

    /**
     * Index into store. Only clickList changes it, and that also clears viewInitialized so the
     * next frame fits the newly selected tree.
     */
    private int selectedRecord = 0;

    /**
     * Variant popup. It is the lowest-priority overlay in both rendering and click handling.
     */
    private final VariantPopup popup = new VariantPopup();

    /**
     * Recomputed every frame from popup.render, and reset to false whenever the variant popup is
     * not open.
     */
    private boolean popupHovered;
    private final ItemPickerPopup picker = new ItemPickerPopup();
    /** * 右键节点弹出的操作菜单（剪断/组合/数量/删除）。 */
    private final NodeMenu nodeMenu = new NodeMenu();

    /**
     * Amount overlay, opened by a middle click or from the node menu. While it is open it swallows
     * every key press.
     */
    private final AmountInputPopup amountInput = new AmountInputPopup();

    /**
     * Together with blueprint this forms a one-entry cache. The blueprint is rebuilt only when
     * current() returns a different record object.
     */
    private TreeRecordStore.Record blueprintRecord;
    private TargetBlueprint blueprint;

    /** * 防止短时间内重复点击。 */
    private int lastClickButton = -1;

    /**
     * Starts as NaN, so the distance test in the duplicate-click check fails for the very first
     * click.
     */
    private double lastClickX = Double.NaN, lastClickY = Double.NaN;

    /**
     * Time of the most recent click, including suppressed duplicates.
     */
    private long lastClickAt;
    /**
     * Also used as the debounce window for the collapse/expand button.
     */
    private static final long DUPLICATE_CLICK_MS = 50;

    /**
     * Zero until some overlay opens. withinOpenGrace treats zero as "no grace window".
     */
    private long popupOpenedAt;

    /** * 新开小窗的短保护窗：避免刚弹出时被同一次点击视作外部点击而关闭。 */
    private static final long POPUP_OPEN_GRACE_MS = 200;

    /**
     * Screen pixels per world unit. Every coordinate conversion multiplies by this value and adds
     * the pan.
     */
    private float zoom = 1f;
    /**
     * Screen position of world point (0,0). fitView, zoom-about-cursor and left-button drags all
     * rewrite these values.
     */
    private double panX = 0, panY = 0;
    /**
     * When false, renderContent calls fitView before drawing. Record switches, column toggles and
     * tree edits clear it.
     */
    private boolean viewInitialized = false;
    /**
     * dragging is set by a left press on the canvas. dragMoved becomes true once the cursor leaves
     * the DRAG_THRESHOLD box around dragStartX/Y.
     */
    private boolean dragging = false;
    private boolean dragMoved = false;
    private double dragStartX, dragStartY;

    /** * 调试日志输出；未注入时静默。 */
    private final Consumer<String> logger;

    /** * 防抖：上次收起/展开按钮点击时间戳。 */
    private long lastToggleAt;

    /**
     * Row i of the record list spans y from LIST_TOP + i*ROW_H. For example, row 2 spans 72 to 93,
     * and its last pixel is left unfilled as a gap.
     */
    private static final int ROW_H = 22;
    private static final int LIST_TOP = 28;

    /**
     * True for 200 ms after markPopupOpened. Within that window, clicks outside an overlay do not
     * close it.
     */
    private boolean withinOpenGrace()
    {
        return this.popupOpenedAt != 0 && System.currentTimeMillis() - this.popupOpenedAt <= POPUP_OPEN_GRACE_MS;
    }

    /**
     * All four overlays share this one timestamp.
     */
    private void markPopupOpened()
    {
        this.popupOpenedAt = System.currentTimeMillis();
    }

    /**
     * A null logger is replaced with a no-op, so the logging calls throughout the class need no
     * null checks.
     */
    public RecipeTreeScreen(TreeRecordStore store, Runnable onClosed, Consumer<String> logger)
    {
        super(Component.translatable("gui.createclipboardbox.tree.title"));
        this.store = store;
        this.onClosed = onClosed;
        this.logger = logger == null ? msg -> {
        } : logger;
    }

    /**
     * Screen calls init when the screen opens and again when the window is resized, so buttons are
     * always re-laid out for the current width.
     */
    @Override
    protected void init()
    {
        rebuildButtons();
    }

    // ─ 顶部操作按钮 ──────────────────────────────────────────

    private void rebuildButtons()
    {
        // Clearing first means repeated calls replace the buttons instead of adding duplicates.
        // With the column shown, the buttons start at x = 118, 142, 224 and 306. With it
        // collapsed, they start at 6, 30, 112 and 194.
        this.clearWidgets();
        int x = this.listW() + 6;
        int y = 4;
        // The label and tooltip keys depend on listCollapsed, which is why toggleList rebuilds the
        // buttons.
        Button collapseBtn = Button.builder(lang(this.listCollapsed ? "tree.expand_list" : "tree.collapse_list"), b -> this.toggleList()).bounds(x, y, 18, 18).tooltip(Tooltip.create(lang(this.listCollapsed ? "tree.expand_list.tip" : "tree.collapse_list.tip"))).build();
        this.addRenderableWidget(collapseBtn);
        x += 24;
        this.addRenderableWidget(Button.builder(lang("tree.finish"), b -> this.finishEditing()).bounds(x, y, 78, 18).build());
        x += 82;
        this.addRenderableWidget(Button.builder(lang("tree.restore"), b -> this.restoreAll()).bounds(x, y, 78, 18).build());
        x += 82;
        this.addRenderableWidget(Button.builder(lang("tree.fit"), b -> this.fitView()).bounds(x, y, 62, 18).build());
    }

    private void toggleList()
    {
        // A second toggle within 50 ms of the previous one is ignored.
        long now = System.currentTimeMillis();

        if (now - this.lastToggleAt <= DUPLICATE_CLICK_MS)
        {
            return;
        }

        this.lastToggleAt = now;
        this.listCollapsed = !this.listCollapsed;
        this.rebuildButtons();
        // The canvas width has changed, so the next frame refits the tree to the new area.
        this.viewInitialized = false;
        this.logger.accept("[CCB-TREE] " + (this.listCollapsed ? "收起" : "展开") + "记录栏（画布宽 " + this.width + "）");
    }

    /**
     * Prefixes the mod's GUI namespace to the given suffix.
     */
    private static Component lang(String suffix)
    {
        return Component.translatable("gui.createclipboardbox." + suffix);
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen()
    {
        return false;
    }

    // ─ 当前记录的 view 句柄 ───────────────────────────────────

    /** * null = 空态渲染。 */
    private TreeRecordStore.Record current()
    {
        // Returns the record at the selected index. May return null.
        return this.store.get(this.selectedRecord);
    }

    // ─ 渲染 ───────────────────────────────────────────────────

    private RecipeTree currentTree()
    {
        // Null when there is no current record.
        var r = this.current();
        return r == null ? null : r.tree;
    }

    /** * 先绘按钮，再绘记录栏与画布，最后绘小窗层。 */
    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick)
    {
        // Buttons are drawn first and the canvas second. They do not overlap, because the canvas
        // starts below the button strip and the buttons start right of the column. Overlays are
        // drawn last so they stay on top.
        super.render(gg, mouseX, mouseY, partialTick);
        this.renderContent(gg, mouseX, mouseY, partialTick);
        this.renderPopupLayer(gg, mouseX, mouseY);
    }

    private void renderContent(GuiGraphics gg, int mouseX, int mouseY, float partialTick)
    {
        // The list is drawn even in the empty state.
        this.renderList(gg, mouseX, mouseY);
        // super.render 已绘制按钮
        var rec = this.current();

        // Empty state: the message is wrapped to width - 40 and centred vertically in 10-px lines.
        // For example, 3 lines on a 240-px screen start at y = 105.
        if (rec == null)
        {
            List<FormattedCharSequence> lines = this.font.split(Component.translatable("gui.createclipboardbox.tree.empty"), this.width - 40);
            int ly = this.height / 2 - lines.size() * 5;

            for (FormattedCharSequence line : lines)
            {
                gg.drawCenteredString(this.font, line, this.width / 2, ly, 0xFFAAAAAA);
                ly += 10;
            }

            return;
        }

        // Canvas bounds sit just past the column divider and the button strip. The right and
        // bottom edges are exclusive.
        int vx0 = this.listW() + 1;
        int vy0 = BAR_H + 1;
        int vx1 = this.width;
        int vy1 = this.height;

        // Skips the canvas when the window is too small to leave any area.
        if (vx1 <= vx0 || vy1 <= vy0)
            return;

        // 视图未初始化时自动适配
        if (!this.viewInitialized)
            this.fitView();

        // The visible list is built once per frame and shared by edges, nodes and the tooltip hit
        // test.
        var visible = rec.tree.visibleNodes();

        // 裁剪到视图区，防节点画到侧栏
        gg.enableScissor(vx0, vy0, vx1, vy1);
        gg.fill(vx0, vy0, vx1, vy1, 0xFF101418); // 画布底色
        // Order matters: the grid is drawn first, then the edges, then the nodes, so nodes cover
        // the lines. All three stay inside the scissor set above.
        this.renderGrid(gg, vx0, vy0, vx1, vy1);
        this.renderEdges(gg, visible, vx0, vy0, vx1, vy1);
        this.renderNodes(gg, rec, visible, vx0, vy0, vx1, vy1, mouseX, mouseY);
        gg.disableScissor();

        // 当任意小窗打开时跳过节点 hover tooltip，否则 tooltip 与小窗叠绘混乱
        boolean overlayOpen = this.popup.isOpen() || this.picker.isOpen() || this.nodeMenu.isOpen() || this.amountInput.isOpen();

        // 鼠标在画布区内时显示节点 tooltip
        if (!overlayOpen && this.isInViewport(mouseX, mouseY, vx0, vy0, vx1, vy1))
        {
            // Hover tooltips are suppressed while any overlay is open or the cursor is outside the
            // canvas.
            this.buildTooltip(visible, mouseX, mouseY);
        }
    }

    /** * 小窗层：按优先级只绘制一个打开的小窗，并注册其 tooltip。 */
    private void renderPopupLayer(GuiGraphics gg, int mouseX, int mouseY)
    {
        // Only the highest-priority open overlay is drawn, in the order picker, amount input, node
        // menu, variant popup. This matches the order used by mouseClicked.
        if (this.picker.isOpen())
        {
            this.picker.render(gg, this.font, this.width, this.height, mouseX, mouseY);
            List<Component> tip = this.picker.tooltip();

            if (tip != null && !tip.isEmpty())
            {
                this.setTooltipForNextRenderPass(toVisual(tip));
            }

            // A close requested during input is completed here, after the overlay's render, by
            // resetting the overlay.
            if (this.picker.isClosing())
            {
                this.picker.reset();
                this.logger.accept("[CCB-TREE] 关闭物品选择器");
            }

            return;
        }

        if (this.amountInput.isOpen())
        {
            this.amountInput.render(gg, this.font, this.width, this.height, mouseX, mouseY);

            if (this.amountInput.isClosing())
            {
                this.amountInput.reset();
            }

            return;
        }

        if (this.nodeMenu.isOpen())
        {
            this.nodeMenu.render(gg, this.font, this.width, this.height, mouseX, mouseY);

            if (this.nodeMenu.isClosing())
            {
                this.nodeMenu.reset();
                this.logger.accept("[CCB-TREE] 关闭节点菜单");
            }

            return;
        }

        // Clears the hover flag so it does not stay set after the popup has closed.
        if (!this.popup.isOpen())
        {
            this.popupHovered = false;
            return;
        }

        // popup.render reports whether the cursor is over the popup, and the result is stored in
        // popupHovered.
        this.popupHovered = this.popup.render(gg, this.font, this.width, this.height, mouseX, mouseY);
        List<Component> popupTip = this.popup.tooltip();

        if (popupTip != null && !popupTip.isEmpty())
        {
            this.setTooltipForNextRenderPass(toVisual(popupTip));
        }

        if (this.popup.isClosing())
        {
            this.popupClosed();
        }
    }

    /**
     * Converts tooltip components to the visual-order text that setTooltipForNextRenderPass
     * expects.
     */
    private static List<FormattedCharSequence> toVisual(List<Component> lines)
    {
        return lines.stream().map(Component::getVisualOrderText).collect(Collectors.toList());
    }

    /**
     * Resets the variant popup and logs the close.
     */
    private void popupClosed()
    {
        this.popup.reset();
        this.logger.accept("[CCB-TREE] 关闭组合小窗");
    }

    /** * 网格线：基准每 32 世界单位一条，按 zoom 自动调整疏密。 */
    private void renderGrid(GuiGraphics gg, int vx0, int vy0, int vx1, int vy1)
    {
        // Falls back to zoom 1 when zoom is not a positive finite number, so the step loops below
        // cannot misbehave.
        float z = this.zoom;
        if (!(z > 0) || Float.isNaN(z) || Float.isInfinite(z))
            z = 1f;

        // 每格世界坐标步长
        float worldStep = 32f;
        // The first loop doubles the world step until on-screen spacing reaches 24 px, and the
        // second halves it while spacing exceeds 48 px. Each loop is capped at 32 iterations. At
        // zoom 0.25 the step goes 32 → 64 → 128, giving 32-px spacing. At zoom 4 it goes 32 → 16 →
        // 8, also giving 32-px spacing.
        int guard = 0;
        // 太密则加大步长（不超过 32 次）
        while (worldStep * z < 24f && guard++ < 32)
            worldStep *= 2;
        // The guard counter is reset so the halving loop gets its own 32 iterations.
        guard = 0;
        // 太稀则减小步长
        while (worldStep * z > 48f && guard++ < 32)
            worldStep /= 2;
        // Last fallback, in case the adjusted step is still unusable.
        if (!(worldStep > 0) || worldStep * z <= 0)
            worldStep = 32f;

        // Faint white: the alpha byte makes the grid lines translucent.
        int color = 0x28FFFFFF;

        // Lines are drawn only from world 0 to 4096 on each axis, so no grid appears left of or
        // above the world origin.
        for (float wx = 0; wx <= 4096; wx += worldStep)
        {
            int sx = this.worldToScreenX(wx);
            int sl = this.worldToScreenX(wx - worldStep);

            if (sx >= vx0 && sx <= vx1)
            {
                gg.fill(sx, vy0, sx + 1, vy1, color);
            }

            // Stops once both the previous line and the current one lie right of the canvas, since
            // all later lines are further right.
            if (sl >= vx1 && sx > vx1)
                break;
        }

        // Horizontal lines stop as soon as one falls below the canvas.
        for (float wy = 0; wy <= 4096; wy += worldStep)
        {
            int sy = this.worldToScreenY(wy);

            if (sy >= vy0 && sy <= vy1)
            {
                gg.fill(vx0, sy, vx1, sy + 1, color);
            }

            if (sy > vy1)
                break;
        }
    }

    // ─ 边 ─────────────────────────────────────────────────────

    /** * 父→子连接线；被剪断的节点不再向下连线。 */
    private void renderEdges(GuiGraphics gg, List<RecipeTree.Node> visible, int vx0, int vy0, int vx1, int vy1)
    {
        // Each edge runs from the bottom centre of the parent square to the top centre of the
        // child square.
        for (var n : visible)
        {
            // Cut non-root nodes return no children here, so no lines are drawn below them.
            if (visibleChildren(n).isEmpty())
                continue;
            int px = this.worldToScreenX(n.x);
            // Adds half the drawn node height in pixels to reach the node's lower edge.
            int py = this.worldToScreenY(n.y) + (int) (TreeLayout.NODE * this.zoom / 2f);

            for (var c : visibleChildren(n))
            {
                int cx = this.worldToScreenX(c.x);
                int cy = this.worldToScreenY(c.y) - (int) (TreeLayout.NODE * this.zoom / 2f);
                drawLine(gg, px, py, cx, cy, 0x66FFFFFF, vx0, vy0, vx1, vy1);
            }
        }
    }

    // ─ 节点 ───────────────────────────────────────────────────

    private void renderNodes(GuiGraphics gg, TreeRecordStore.Record rec, List<RecipeTree.Node> visible, int vx0, int vy0, int vx1, int vy1, int mouseX, int mouseY)
    {
        // The same size formula is used in nodeAt, so hit boxes match the drawn squares.
        int nodeSizePx = Math.max(10, (int) (TreeLayout.NODE * this.zoom)); // 缩放后的实际绘制边长
        // Item icons are 16 px, so they are scaled by whole steps. For example, a 40-px node gets
        // scale 2, and its 32-px icon is inset by 4 px on each side.
        int iconScale = Math.max(1, nodeSizePx / 16); // 物品渲染整数倍放大

        for (var n : visible)
        {
            // Node world coordinates are centres, so half the size is subtracted to get the
            // top-left corner.
            int x = this.worldToScreenX(n.x) - nodeSizePx / 2;
            int y = this.worldToScreenY(n.y) - nodeSizePx / 2;

            // 视口外直接跳过
            if (x + nodeSizePx < vx0 || x > vx1 || y + nodeSizePx < vy0 || y > vy1)
                continue;

            // Nodes entirely outside the canvas are skipped before these values are computed.
            boolean sel = rec.selectedNodeId == n.id;
            boolean hovered = mouseX >= x && mouseX < x + nodeSizePx && mouseY >= y && mouseY < y + nodeSizePx;

            // 背景
            int bg = 0xFF2A2F36;
            gg.fill(x, y, x + nodeSizePx, y + nodeSizePx, bg);

            // 边框：cut > selected > hovered > 普通
            int border = n.cut ? 0xFFFF8C00 : sel ? 0xFFFFFFFF : hovered ? 0xFF9AA4B0 : 0xFF4A525C;
            // The border is made of four 1-px strips: top, bottom, left, right.
            gg.fill(x, y, x + nodeSizePx, y + 1, border);
            gg.fill(x, y + nodeSizePx - 1, x + nodeSizePx, y + nodeSizePx, border);
            gg.fill(x, y, x + 1, y + nodeSizePx, border);
            gg.fill(x + nodeSizePx - 1, y, x + nodeSizePx, y + nodeSizePx, border);

            // 物品图标：整数倍缩放绘制
            gg.pose().pushPose();
            // Centres the scaled icon inside the square before scaling. The translate must come
            // before the scale so the offset stays in screen pixels.
            gg.pose().translate(x + (nodeSizePx - 16 * iconScale) / 2f, y + (nodeSizePx - 16 * iconScale) / 2f, 0);
            gg.pose().scale(iconScale, iconScale, 1);
            gg.renderItem(n.item, 0, 0);
            gg.pose().popPose();

            // 角标：cut=橙点 / cycle=紫点 / raw=灰点
            int dot = n.cut ? 0xFFFF8C00 : n.cycle ? 0xFFB060FF : n.raw ? 0xFF808A94 : 0;

            // A dot value of 0 means none of the cut, cycle or raw flags is set, so no corner mark
            // is drawn.
            if (dot != 0)
                gg.fill(x + nodeSizePx - 5, y + 1, x + nodeSizePx - 1, y + 5, dot);

            // 数量（节点边长 ≥20 才显示，避免节点过小糊字）
            if (nodeSizePx >= 20)
            {
                // The amount is right-aligned 1 px in from the bottom-right corner, with a drop
                // shadow.
                String amt = String.valueOf(n.amount);
                int tx = x + nodeSizePx - this.font.width(amt) - 1;
                int ty = y + nodeSizePx - 9;
                gg.drawString(this.font, amt, tx, ty, 0xFFFFD479, true);
            }
        }
    }

    // ─ 左：记录列表 ───────────────────────────────────────────

    private void renderList(GuiGraphics gg, int mouseX, int mouseY)
    {
        // A collapsed column draws nothing, and clickList also ignores it.
        if (this.listCollapsed)
        {
            return;
        }

        // Column background, followed by the 1-px divider at x = LIST_W.
        gg.fill(0, 0, LIST_W, this.height, 0xFF16191D);
        gg.fill(LIST_W, 0, LIST_W + 1, this.height, 0xFF33383F);
        // Header text at x = 26, clear of the collapse button, which sits at x = 118 only while
        // the column is shown.
        gg.drawString(this.font, Component.translatable("gui.createclipboardbox.tree.records").getString(), 26, 8, 0xFFE0E0E0, false);
        var list = this.store.records();

        for (int i = 0; i < list.size(); i++)
        {
            // Rows stop at the first one that would extend past the screen bottom.
            int y = LIST_TOP + i * ROW_H;

            if (y + ROW_H > this.height)
                break;
            boolean sel = i == this.selectedRecord;
            // Row hover tests only x < LIST_W and the row's y band.
            boolean hovered = mouseX < LIST_W && mouseY >= y && mouseY < y + ROW_H;
            // Fill colour priority: selected, then hovered, then plain.
            gg.fill(0, y, LIST_W, y + ROW_H - 1, sel ? 0xFF2E4A6B : hovered ? 0xFF23272D : 0xFF1B1F24);

            var r = list.get(i);
            gg.pose().pushPose();
            gg.pose().translate(4, y + 3, 0);
            gg.renderItem(r.icon, 0, 0);
            gg.pose().popPose();

            // Titles wider than LIST_W - 26 are cut to 4 px less than that width and then get an
            // ellipsis.
            String title = r.title.getString();
            int maxW = LIST_W - 26;
            if (this.font.width(title) > maxW)
                title = this.font.plainSubstrByWidth(title, maxW - 4) + "…";
            gg.drawString(this.font, title, 24, y + 3, sel ? 0xFFFFFFFF : 0xFFC8CDD4, false);

            // The second line shows the node count, and adds the cut count only when it is above
            // zero.
            int cuts = r.cutCount();
            String sub = cuts > 0
                    ? Component.translatable("gui.createclipboardbox.tree.row.nodes_cut", r.tree.nodeCount(), cuts).getString()
                    : Component.translatable("gui.createclipboardbox.tree.row.nodes", r.tree.nodeCount()).getString();
            gg.drawString(this.font, sub, 24, y + 12, 0xFF8A929C, false);
        }

        // Placeholder text drawn over the first row position when the store has no records.
        if (list.isEmpty())
        {
            gg.drawString(this.font, Component.translatable("gui.createclipboardbox.tree.no_records").getString(), 6, LIST_TOP + 4, 0xFF8A929C, false);
        }
    }

    /** * 点击记录行切换选中记录；未命中行返回 false 不消费。 */
    private boolean clickList(double mouseX, double mouseY)
    {
        // Only clicks inside a visible column are considered.
        if (this.listCollapsed || mouseX >= LIST_W) return false;

        // The cast truncates toward zero, so mouseY = 20 gives (20 - 28) / 22 ≈ -0.36, which
        // becomes 0. The mouseY < LIST_TOP test below rejects such clicks above the first row.
        int idx = (int) ((mouseY - LIST_TOP) / ROW_H);

        if (mouseY < LIST_TOP || idx < 0 || idx >= this.store.size()) return false;

        // Switching records invalidates the view. The blueprint cache follows automatically,
        // because blueprint() compares the record objects.
        this.selectedRecord = idx;
        this.viewInitialized = false;
        this.logger.accept("[CCB-TREE] 切换记录 #" + idx + "（共 " + this.store.size() + " 条）");
        return true;
    }

    // ─ 输入处理 ──────────────────────────────────────────────

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers)
    {
        // Overlays take key presses in the order amount input, picker, node menu, popup. The first
        // two swallow every key, so Escape cannot reach super and close the screen.
        if (this.amountInput.isOpen())
        {
            if (this.amountInput.keyPressed(keyCode, scanCode, modifiers))
                return true;

            return true;
        }

        if (this.picker.isOpen())
        {
            if (this.picker.keyPressed(keyCode, scanCode, modifiers))
                return true;

            // Escape closes the picker only when the picker's own handler did not consume it.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE)
            {
                this.picker.requestClose();
                return true;
            }

            // 吃掉所有按键
            return true;
        }

        // The node menu closes on Escape or Backspace and swallows all other keys.
        if (this.nodeMenu.isOpen())
        {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_BACKSPACE)
            {
                this.nodeMenu.requestClose();
                return true;
            }

            return true;
        }

        // Only Escape and Backspace are intercepted for the variant popup. Other keys still reach
        // the base screen.
        if (this.popup.isOpen() && (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_BACKSPACE))
        {
            this.popup.requestClose();
            this.logger.accept("[CCB-TREE] 关闭组合小窗（Esc）");
            return true;
        }

        // With no overlay open, the base Screen handles keys, and Escape there closes the screen
        // through onClose.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers)
    {
        // Typed characters go only to the text-taking overlays. Otherwise they reach the base
        // screen.
        if (this.amountInput.isOpen())
        {
            return this.amountInput.charTyped(codePoint, modifiers);
        }

        if (this.picker.isOpen())
        {
            return this.picker.charTyped(codePoint, modifiers);
        }

        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button)
    {
        // 抑制同一位置 50ms 内的重复点击
        long now = System.currentTimeMillis();

        // A click counts as a duplicate only if it uses the same button, comes within 50 ms and
        // lands less than 1 px from the last one. A suppressed duplicate still refreshes
        // lastClickAt, so a rapid stream of identical clicks keeps being suppressed.
        if (button == this.lastClickButton && now - this.lastClickAt <= DUPLICATE_CLICK_MS && Math.abs(mouseX - this.lastClickX) < 1 && Math.abs(mouseY - this.lastClickY) < 1)
        {
            this.lastClickAt = now;
            return true;
        }

        // Records this click as the reference for the next duplicate check.
        this.lastClickButton = button;
        this.lastClickX = mouseX;
        this.lastClickY = mouseY;
        this.lastClickAt = now;

        // 选择器打开时：框内点击由它处理，框外在新开短保护窗过后才关闭；点击总被吃掉。
        if (this.picker.isOpen())
        {
            // Every overlay branch clears dragging, so a pan started earlier cannot continue
            // underneath an overlay.
            this.dragging = false;

            // Clicks inside go to the picker. Clicks outside close it only after the grace window.
            // The click is consumed either way.
            if (this.picker.contains(this.width, this.height, mouseX, mouseY))
            {
                this.picker.mouseClicked(this.width, this.height, mouseX, mouseY, button);
            }
            else if (!this.withinOpenGrace())
            {
                this.picker.requestClose();
            }

            return true;
        }

        if (this.amountInput.isOpen())
        {
            this.dragging = false;

            if (this.amountInput.contains(this.width, this.height, mouseX, mouseY))
            {
                this.amountInput.mouseClicked(this.width, this.height, mouseX, mouseY, button);
            }
            else if (!this.withinOpenGrace())
            {
                this.amountInput.requestClose();
            }

            return true;
        }

        if (this.nodeMenu.isOpen())
        {
            this.dragging = false;

            if (this.nodeMenu.contains(this.width, this.height, mouseX, mouseY))
            {
                this.nodeMenu.mouseClicked(this.width, this.height, mouseX, mouseY, button);
            }
            else if (!this.withinOpenGrace())
            {
                this.nodeMenu.requestClose();
            }

            return true;
        }

        // 小窗打开时：框内项点击 → dispatch，框外新开保护窗过后任意键关闭
        if (this.popup.isOpen())
        {
            // Variant popup: only left and right clicks inside are forwarded. Any other button
            // inside is consumed and does nothing.
            this.dragging = false;

            // 框内左/右键交给小窗处理
            if (this.popup.contains(this.width, this.height, mouseX, mouseY))
            {
                if (button == 0 || button == 1)
                    this.popup.mouseClicked(this.width, this.height, mouseX, mouseY);

                return true;
            }

            // An outside click with any button closes the popup once the grace window has passed.
            if (!this.withinOpenGrace())
            {
                this.popup.requestClose();
            }

            return true;
        }

        // Widgets get the click before the record list and the canvas.
        if (super.mouseClicked(mouseX, mouseY, button))
            return true;

        // 记录栏点击切换记录
        if (this.clickList(mouseX, mouseY))
            return true;

        // Right click: on empty space it opens the item picker, on a node it opens the node menu.
        // It is consumed in both cases.
        if (button == 1)
        {
            // 右键：空白处开物品选择器，节点上开节点菜单
            if (this.nodeAt(mouseX, mouseY) == null)
            {
                this.openPicker(mouseX, mouseY);
            } else
            {
                this.openNodeMenu(mouseX, mouseY);
            }

            return true;
        }

        // A middle click on a node opens the amount input. On empty space it is still consumed.
        if (button == 2)
        {
            var hit = this.nodeAt(mouseX, mouseY);

            if (hit != null)
                this.openAmountInput(hit);

            return true;
        }

        // A left press only starts a possible drag. Selection and cutting happen on release, in
        // mouseReleased.
        if (button != 0)
            return false;
        // Buttons other than left, right and middle fall through unhandled.
        this.dragging = true;
        this.dragMoved = false;
        this.dragStartX = mouseX;
        this.dragStartY = mouseY;
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY)
    {
        // The picker handles drags first, and only while it is open.
        if (this.picker.isOpen() && this.picker.mouseDragged(this.width, this.height, mouseX, mouseY, button))
            return true;

        if (this.dragging && button == 0)
        {
            // Every movement pans immediately, even below the threshold, so a slightly jittery
            // click shifts the view a little but still counts as a click.
            this.panX += dragX;
            this.panY += dragY;

            // Once the cursor passes the threshold, the release is treated as a pan.
            if (Math.abs(mouseX - this.dragStartX) > DRAG_THRESHOLD || Math.abs(mouseY - this.dragStartY) > DRAG_THRESHOLD)
            {
                this.dragMoved = true;
            }

            return true;
        }

        // Drags with no active pan go to the base screen.
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button)
    {
        // Ends a left-button press that mouseClicked started on the canvas.
        if (button == 0 && this.dragging)
        {
            boolean wasDragging = this.dragging;
            boolean moved = this.dragMoved;
            this.dragging = false;
            this.dragMoved = false;

            // A release without real movement is passed to clickNode at the release position.
            if (wasDragging && !moved)
            {
                // 视为点击：走画布节点点击逻辑
                this.clickNode(mouseX, mouseY);
                return true;
            }

            // A finished pan only logs the new view. The pan itself was already applied during the
            // drag.
            this.logger.accept("[CCB-TREE] 平移=(" + (int) this.panX + "," + (int) this.panY + ") 缩放=" + fmt(this.zoom));
            return true;
        }

        // Other releases go to the picker while it is open.
        if (this.picker.isOpen())
        {
            this.picker.mouseReleased(mouseX, mouseY, button);
            return true;
        }

        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY)
    {
        // While the picker is open, scrolling inside it scrolls the picker and scrolling outside
        // it is swallowed.
        if (this.picker.isOpen())
        {
            return this.picker.contains(this.width, this.height, mouseX, mouseY) ? this.picker.scroll(scrollY) : true;
        }

        // While the amount input or node menu is open, plain scrolling is swallowed, Shift adjusts
        // the selected node by ±1 per notch and Ctrl by ±GROUP_SIZE. Ctrl wins when both keys are
        // held.
        if (this.amountInput.isOpen() || this.nodeMenu.isOpen())
        {
            // 数量框/节点菜单打开时画布不响应滚轮；仅 Shift/Ctrl 调选中节点数量
            if (!Screen.hasShiftDown() && !Screen.hasControlDown())
                return true;

            RecipeTree.Node sel = this.selectedNode();

            if (sel == null)
                return true;

            int step = Screen.hasControlDown() ? TargetBlueprint.GROUP_SIZE : 1;
            // Only the sign of scrollY is used, so a large notch still changes the amount by one
            // step.
            int delta = (int) Math.signum(scrollY) * step;
            this.adjustAmount(sel, delta);
            return true;
        }

        // The popup scrolls only when the cursor is inside it. Otherwise the event falls through
        // to canvas zoom.
        if (this.popup.isOpen() && this.popup.contains(this.width, this.height, mouseX, mouseY))
        {
            return this.popup.scroll(scrollY);
        }

        // 记录栏上的滚动交给父类
        if (mouseX < this.listW())
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);

        // A zero vertical scroll is left unhandled.
        if (scrollY == 0)
            return false;

        // Shift/Ctrl 下滚动调选中节点数量
        if (Screen.hasShiftDown() || Screen.hasControlDown())
        {
            // Without a selected node, Shift or Ctrl scrolling falls through and zooms instead.
            RecipeTree.Node sel = this.selectedNode();

            if (sel != null)
            {
                int step = Screen.hasControlDown() ? TargetBlueprint.GROUP_SIZE : 1;
                int delta = (int) Math.signum(scrollY) * step;
                this.adjustAmount(sel, delta);
                return true;
            }
        }

        // 以鼠标为中心缩放：先算当前世界点坐标，缩放后再反算面板位置
        float wx = this.screenToWorldX(mouseX);
        // Zooms around the cursor: the world point under the cursor is found, zoom is changed, and
        // pan becomes mouse - world*zoom. Example: mouse at 200, pan 100 and zoom 1 give world
        // 100. At zoom 1.15, pan becomes 200 - 115 = 85, and 100*1.15 + 85 = 200.
        float wy = this.screenToWorldY(mouseY);
        float old = this.zoom;
        this.zoom *= (float) Math.pow(ZOOM_STEP, scrollY);
        // At a limit, the clamp leaves zoom unchanged, so pan is not touched either.
        this.zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, this.zoom));

        if (this.zoom != old)
        {
            this.panX = mouseX - this.worldToScreenXUnpanned(wx);
            this.panY = mouseY - this.worldToScreenYUnpanned(wy);
            this.logger.accept("[CCB-TREE] 缩放=" + fmt(this.zoom));
        }

        return true;
    }

    // ─ 点击：选中 / 剪断 ─────────────────────────────────────

    /** * 左键单击：首次选中节点，再次点击同一节点切换剪断。未命中节点时清除选中。 */
    private void clickNode(double mouseX, double mouseY)
    {
        // Left-click logic, reached only from mouseReleased.
        TreeRecordStore.Record rec = this.current();
        RecipeTree tree = this.currentTree();

        if (rec == null || tree == null)
        {
            return;
        }

        RecipeTree.Node hit = this.nodeAt(mouseX, mouseY);

        // Clicking empty canvas clears the selection and logs hit-test diagnostics.
        if (hit == null)
        {
            rec.selectedNodeId = -1;
            this.logHitMiss(mouseX, mouseY);
            return;
        }

        if (rec.selectedNodeId == hit.id)
        {
            // 再次点击已选中节点：切换剪断——根节点不可剪
            if (hit.isRoot())
            {
                // The root is refused even on a second click.
                this.logger.accept("[CCB-TREE] 根节点不可剪断（id=" + hit.id + "）");
                return;
            }

            // Each setCut is followed by invalidateCutCache on the record, whose cutCount() feeds
            // the list rows.
            tree.setCut(hit, !hit.cut);
            rec.invalidateCutCache();
            this.logger.accept("[CCB-TREE] " + (hit.cut ? "剪断" : "恢复") + "节点#" + hit.id + " " + itemName(hit) + " x" + hit.amount + " 当前剪断数=" + tree.cutCount());
        } else
        {
            // A first click on a node only selects it. The cut toggles on the next click on the
            // same node.
            rec.selectedNodeId = hit.id;
            this.logger.accept("[CCB-TREE] 选中节点#" + hit.id + " " + itemName(hit) + " x" + hit.amount);
        }
    }

    // ─ 当前记录的 TargetBlueprint（切换记录时重建） ──────────────────────────

    private TargetBlueprint blueprint()
    {
        // Returns null with no record. Otherwise it returns the cached blueprint, rebuilding it
        // with TargetBlueprint.of when the current record object differs from the cached one.
        TreeRecordStore.Record rec = this.current();

        if (rec == null)
            return null;

        // The cache is compared by record identity, so edits to the same record keep reusing the
        // same blueprint.
        if (this.blueprint == null || this.blueprintRecord != rec)
        {
            this.blueprint = TargetBlueprint.of(rec.tree);
            this.blueprintRecord = rec;
        }

        return this.blueprint;
    }

    /** * 当前选中节点（按记录的 selectedNodeId 在 allNodes 里找）。 */
    private RecipeTree.Node selectedNode()
    {
        // Linear search by id. If the selected id no longer matches any node, the result is null,
        // and -1 always means no selection.
        TreeRecordStore.Record rec = this.current();
        RecipeTree tree = this.currentTree();

        if (rec == null || tree == null || rec.selectedNodeId < 0)
            return null;

        for (var n : tree.allNodes())
        {
            if (n.id == rec.selectedNodeId)
                return n;
        }

        return null;
    }

    private void afterStructureChange(RecipeTree.Node keepSelected)
    {
        // Refreshes the record, keeping the given node selected, then forces a refit on the next
        // frame.
        TreeRecordStore.Record rec = this.current();

        if (rec != null)
            rec.refresh(keepSelected);

        this.viewInitialized = false;
    }

    // ─ 新增目标 / 改数量 / 删节点 ───────────────────────────

    /** * 空白处右键：弹物品选择器，选中物品后作为新目标产物（数量 1）加入。 */
    private void openPicker(double mouseX, double mouseY)
    {
        // Adding a target requires an existing tree. Otherwise only a chat notice is shown.
        if (this.currentTree() == null)
        {
            this.message("gui.createclipboardbox.tree.msg.nothing");
            return;
        }

        // The picker calls addTarget with the chosen stack. The grace timestamp is set right
        // after, so the right click that opened the picker cannot also close it.
        this.picker.open("", this::addTarget);
        this.markPopupOpened();
        this.logger.accept("[CCB-TREE] 打开物品选择器：鼠标=(" + (int) mouseX + "," + (int) mouseY + ")");
    }

    private void addTarget(ItemStack stack)
    {
        // Empty stacks are ignored, and so is the case of no client level.
        if (stack == null || stack.isEmpty())
            return;

        TargetBlueprint bp = this.blueprint();
        Minecraft mc = Minecraft.getInstance();

        if (bp == null || mc.level == null)
            return;

        RecipeTree.Node root;

        try
        {
            // Adds the item as a new root with amount 1. An exception or a null root gives a
            // warning and the same add-failed chat message.
            root = bp.addTarget(stack, 1, mc.level);
        } catch (RuntimeException ex)
        {
            CreateClipboardBox.LOGGER.warn("[CCB-TREE] 新建目标产物失败：{}", ex.toString());
            this.message("gui.createclipboardbox.tree.msg.add_failed");
            return;
        }

        if (root == null)
        {
            this.message("gui.createclipboardbox.tree.msg.add_failed");
            return;
        }

        // After refreshing, the new root is selected explicitly.
        this.afterStructureChange(root);
        var rec = this.current();

        if (rec != null)
            rec.selectedNodeId = root.id;

        this.logger.accept("[CCB-TREE] 新建目标产物：" + itemName(root) + " x1 根数=" + bp.rootCount() + " 节点数=" + bp.tree().nodeCount() + " 原料=" + bp.materials().size() + " 种");
        this.message("gui.createclipboardbox.tree.msg.target_added", itemName(root), bp.rootCount());
    }

    /**
     * Right-click on a node opens the node menu: cut (non-root nodes), variant,
     * amount and delete. Variant is shown as a disabled entry for raw nodes.
     */
    private void openNodeMenu(double mouseX, double mouseY)
    {
        // Builds the menu entries for the node under the cursor. The entries capture that node
        // object.
        RecipeTree tree = this.currentTree();
        RecipeTree.Node hit = this.nodeAt(mouseX, mouseY);

        if (tree == null || hit == null)
            return;

        boolean isRoot = hit.isRoot();
        // A node counts as raw when it is flagged raw or has no children. This is the same test
        // openVariantPopupFor uses.
        boolean isRaw = hit.raw || hit.children.isEmpty();
        // Entry order is cut/uncut (non-root only), variant or disabled raw notice, amount,
        // delete. That gives 3 entries for a root and 4 for others.
        List<NodeMenu.Item> items = new ArrayList<>(5);

        if (!isRoot)
            items.add(new NodeMenu.Item(Component.translatable(hit.cut ? "gui.createclipboardbox.tree.menu.uncut" : "gui.createclipboardbox.tree.menu.cut"), () -> this.toggleCut(hit)));

        // Raw nodes have no variants: show a disabled entry without an action.
        if (isRaw)
            items.add(new NodeMenu.Item(Component.translatable("gui.createclipboardbox.tree.variant.raw").withStyle(net.minecraft.ChatFormatting.DARK_GRAY), null));
        else items.add(new NodeMenu.Item(Component.translatable("gui.createclipboardbox.tree.menu.variant"), () -> this.openVariantPopupAt(hit)));

        items.add(new NodeMenu.Item(Component.translatable("gui.createclipboardbox.tree.menu.amount"), () -> this.openAmountInput(hit)));
        // The delete entry uses the root label for roots. deleteNode then picks removeRoot or
        // removeNode to match.
        items.add(new NodeMenu.Item(Component.translatable(isRoot ? "gui.createclipboardbox.tree.menu.delete_root" : "gui.createclipboardbox.tree.menu.delete").withStyle(net.minecraft.ChatFormatting.RED), () -> this.deleteNode(hit)));

        // The menu is anchored at the bottom centre of the node on screen.
        int sx = this.worldToScreenX(hit.x);
        int sy = this.worldToScreenY(hit.y) + (int) (TreeLayout.NODE * this.zoom / 2f);
        this.nodeMenu.open(items, sx, sy);
        this.markPopupOpened();

        this.logger.accept("[CCB-TREE] 节点菜单：节点#" + hit.id + " " + itemName(hit) + (isRoot ? "（根）" : "") + " 操作数=" + items.size());
    }

    // ─ 节点菜单动作 ────────────────────────────────────────

    /** * 剪断 / 恢复。根节点不可剪。 */
    private void toggleCut(RecipeTree.Node node)
    {
        var rec = this.current();
        RecipeTree tree = this.currentTree();

        // Ignored for roots, a missing node or a missing tree, so a menu entry for a root could
        // never cut it.
        if (rec == null || tree == null || node == null || node.isRoot())
            return;

        tree.setCut(node, !node.cut);
        rec.invalidateCutCache();
        this.logger.accept("[CCB-TREE] 菜单" + (node.cut ? "剪断" : "恢复") + "节点#" + node.id + " " + itemName(node) + " 当前剪断数=" + tree.cutCount());
    }

    /** * 菜单"组合"动作：在节点处打开组合小窗。 */
    private void openVariantPopupAt(RecipeTree.Node hit)
    {
        // Thin forwarder used as the node menu's variant action.
        this.openVariantPopupFor(hit);
    }

    /** * 菜单"删除"动作：无确认。 */
    private void deleteNode(RecipeTree.Node node)
    {
        // Without a blueprint nothing happens.
        TargetBlueprint bp = this.blueprint();

        if (bp == null || node == null)
            return;

        // Name, amount and root status are captured before removal so they can be reported
        // afterwards.
        var rec = this.current();
        boolean wasRoot = node.isRoot();
        String name = itemName(node);
        int amount = node.amount;
        // 尽量保留原选中；被删的就是选中节点则清空
        var keep = rec == null ? null : this.selectedNode();

        // The selection is kept unless it is the node being deleted, in which case it is cleared.
        if (keep == node)
            keep = null;

        // A false result aborts with a chat notice, and the record is not refreshed.
        boolean ok = wasRoot ? bp.removeRoot(node) : bp.removeNode(node);

        if (!ok)
        {
            this.message("gui.createclipboardbox.tree.msg.delete_failed");
            return;
        }

        // The record is refreshed and the view refit only after a successful removal.
        this.afterStructureChange(keep);
        this.logger.accept("[CCB-TREE] 删除" + (wasRoot ? "根" : "节点") + "：" + name + " x" + amount + " 剩余根数=" + bp.rootCount() + " 节点数=" + bp.tree()
                .nodeCount());
        this.message(wasRoot ? "gui.createclipboardbox.tree.msg.root_deleted" : "gui.createclipboardbox.tree.msg.node_deleted", name);
    }

    // ─ 改数量 ──────────────────────────────────────────────

    /** * 选中节点时 Shift/Ctrl+滚轮 ±1/±64。 */
    private void adjustAmount(RecipeTree.Node node, int delta)
    {
        // A zero delta does nothing.
        if (node == null || delta == 0)
            return;
        // The new value is the current amount plus delta. It is passed unchecked to applyAmount
        // and then recomputeSubtree.
        int next = node.amount + delta;
        this.applyAmount(node, next);
    }

    /**
     * Middle-click on a node (or the node-menu amount entry) opens the
     * amount input popup.
     */
    private void openAmountInput(RecipeTree.Node node)
    {
        // The callback captures this node, so confirming the input applies to it even if the
        // selection changes meanwhile.
        if (node == null) return;
        this.amountInput.open(node.amount, value -> this.applyAmount(node, value));
        this.markPopupOpened();
        this.logger.accept("[CCB-TREE] 数量输入框：节点#" + node.id + " " + itemName(node) + " 当前=" + node.amount);
    }

    /** * 把 desired 写回节点并重算子树（必要时抬高祖先）。 */
    private void applyAmount(RecipeTree.Node node, int desired)
    {
        // Needs a blueprint, a node and a client level.
        TargetBlueprint bp = this.blueprint();
        Minecraft mc = Minecraft.getInstance();

        if (bp == null || node == null || mc.level == null)
            return;

        int before = node.amount;
        int bumped;

        try
        {
            // recomputeSubtree rewrites the node and its subtree. Its return value is logged as
            // the number of ancestor levels it raised.
            bumped = bp.recomputeSubtree(node, desired, mc.level);
        } catch (RuntimeException ex)
        {
            CreateClipboardBox.LOGGER.warn("[CCB-TREE] 重算子树失败：{}", ex.toString());
            this.message("gui.createclipboardbox.tree.msg.recompute_failed");
            return;
        }

        // Keeps the edited node selected. The chat message reports node.amount as it stands after
        // recompute, not the requested value.
        this.afterStructureChange(node);
        this.logger.accept("[CCB-TREE] 改数量：节点#" + node.id + " " + itemName(node) + " " + before + "→" + node.amount + " 祖先抬高=" + bumped + " 级 节点数=" + bp.tree()
                .nodeCount());
        this.message("gui.createclipboardbox.tree.msg.amount_set", itemName(node), node.amount);
    }

    private RecipeTree.Node nodeAt(double mouseX, double mouseY)
    {
        // Computes the visible list itself.
        return this.nodeAt(null, mouseX, mouseY);
    }

    /** * 传入渲染期 visible 列表可避免重算；null → 现算。 */
    private RecipeTree.Node nodeAt(List<RecipeTree.Node> visible, double mouseX, double mouseY)
    {
        // Returns null with no tree. Otherwise it returns the topmost node whose drawn square
        // contains the point.
        RecipeTree tree = this.currentTree();

        if (tree == null)
            return null;
        int nodeSizePx = Math.max(10, (int) (TreeLayout.NODE * this.zoom));
        var nodes = visible != null ? visible : tree.visibleNodes();

        // Searches from the end of the list, because later nodes are drawn over earlier ones, so
        // the node on top wins where squares overlap.
        for (int i = nodes.size() - 1; i >= 0; i--)
        {
            var n = nodes.get(i);
            int x = this.worldToScreenX(n.x) - nodeSizePx / 2;
            int y = this.worldToScreenY(n.y) - nodeSizePx / 2;

            // The square is half-open, matching the hover test in renderNodes.
            if (mouseX >= x && mouseX < x + nodeSizePx && mouseY >= y && mouseY < y + nodeSizePx)
                return n;
        }

        return null;
    }

    private void logHitMiss(double mouseX, double mouseY)
    {
        // Logs the view state and the first visible node's screen position after a missed click.
        RecipeTree tree = this.currentTree();

        if (tree == null)
            return;
        var nodes = tree.visibleNodes();

        if (nodes.isEmpty())
            return;
        var first = nodes.get(0);
        this.logger.accept("[CCB-TREE] 未命中节点：鼠标=(" + (int) mouseX + "," + (int) mouseY + ") 视图=pan(" + (int) this.panX + "," + (int) this.panY + ") zoom=" + fmt(this.zoom) + " 节点边长=" + Math.max(10, (int) (TreeLayout.NODE * this.zoom)) + " 首节点屏幕=(" + this.worldToScreenX(first.x) + "," + this.worldToScreenY(first.y) + ") 可见节点数=" + nodes
                .size());
    }

    /**
     * Open the variant popup for {@code hit}, listing the recipe variants
     * of its item. Raw nodes only get a chat notice.
     */
    private void openVariantPopupFor(RecipeTree.Node hit)
    {
        // Chooses between a chat notice for raw nodes and the variant popup for craftable ones.
        RecipeTree tree = this.currentTree();

        if (tree == null || hit == null)
            return;

        // Raw or childless nodes get only a chat notice and no popup.
        if (hit.raw || hit.children.isEmpty())
        {
            this.logger.accept("[CCB-TREE] 右键节点#" + hit.id + " " + itemName(hit) + "：已是原料，无组合可选");
            this.message(Component.translatable("gui.createclipboardbox.tree.variant.raw"));
            return;
        }

        Minecraft mc = Minecraft.getInstance();

        if (mc.level == null)
            return;
        List<VariantRows.Variant> variants;

        try
        {
            // An exception while listing variants is logged as a warning, and nothing is opened or
            // shown to the player.
            variants = VariantRows.variantsFor(hit.item, mc.level.getRecipeManager(), mc.level.registryAccess());
        } catch (RuntimeException ex)
        {
            CreateClipboardBox.LOGGER.warn("[CCB-TREE] 枚举组合失败：{}", ex.toString());
            return;
        }

        int sx = this.worldToScreenX(hit.x);
        int sy = this.worldToScreenY(hit.y) + (int) (TreeLayout.NODE * this.zoom / 2f);
        // open returns false when none of the recipes offers a replaceable combination. In that
        // case a chat notice is shown instead.
        boolean opened = this.popup.open(variants, hit, itemName(hit), sx, sy, this::applyVariant);

        if (opened)
            this.markPopupOpened();

        if (!opened)
        {
            this.logger.accept("[CCB-TREE] 右键节点#" + hit.id + " " + itemName(hit) + "：" + variants.size() + " 条配方但无可替换组合");
            this.message(Component.translatable("gui.createclipboardbox.tree.variant.none"));
            return;
        }

        // Reading entry 0 is safe here only because the popup opened.
        this.logger.accept("[CCB-TREE] 组合小窗：节点#" + hit.id + " " + itemName(hit) + " 配方数=" + variants.size() + " 行数=" + this.popup.entries()
                .size() + " 首行=" + this.popup.entries().get(0).row.pattern);
    }

    /**
     * Apply the user's pick: remember the chosen pattern and rebuild every
     * switchable node of the same item under the selected recipe.
     */
    private void applyVariant(VariantPopup.Entry entry)
    {
        // The target comes from popup.node(), the node the popup was opened for, not from the
        // current selection.
        TreeRecordStore.Record rec = this.current();
        RecipeTree tree = this.currentTree();
        RecipeTree.Node target = this.popup.node();

        if (rec == null || tree == null || target == null || entry == null)
            return;
        Minecraft mc = Minecraft.getInstance();

        if (mc.level == null)
            return;
        int before = tree.nodeCount();
        // The chosen pattern is remembered by item id before the rebuild, so it is stored even if
        // the rebuild below changes nothing.
        String targetItemId = RecipeUtils.itemId(target.item.getItem());
        String pattern = entry.row.pattern;
        RecipeUtils.rememberVariantChoice(targetItemId, pattern);

        // Collects every switchable node with the same item, and applies the chosen recipe and row
        // preferences to all of them.
        List<RecipeTree.Node> sameItem = SubtreeSwitch.switchableNodes(tree, target.item);
        int rebuilt = SubtreeSwitch.apply(tree, sameItem, entry.row.prefs(), entry.variant.recipe, mc.level);

        // With nothing rebuilt, a chat notice is shown and the record is neither refreshed nor
        // refit.
        if (rebuilt == 0)
        {
            this.message(net.minecraft.network.chat.Component.literal("子树重算失败：没有可重建的节点"));
            return;
        }

        // The view is refit on the next frame, with the target kept selected.
        rec.refresh(target);
        this.viewInitialized = false;
        this.logger.accept("[CCB-TREE] 换组合：物品=" + targetItemId + " 组合=" + pattern + " 统一重建=" + rebuilt + "/" + sameItem.size() + " 处 节点数 " + before + "→" + tree.nodeCount() + " 剪断数=" + tree.cutCount() + " 子节点=" + describeChildren(target));
        this.message(Component.translatable("gui.createclipboardbox.tree.variant.applied", entry.label(), tree.nodeCount()));
    }

    private static String describeChildren(RecipeTree.Node target)
    {
        // Lists at most 6 children as id×amount, dropping the "minecraft:" namespace. With 8
        // children it shows 6 entries followed by ", …".
        StringBuilder sb = new StringBuilder();
        int shown = 0;

        for (var c : target.children)
        {
            if (shown >= 6)
            {
                sb.append(", …");
                break;
            }

            if (shown > 0)
                sb.append(", ");
            String id = RecipeUtils.itemId(c.item.getItem());
            sb.append(id == null ? "?" : id.replace("minecraft:", "")).append('×').append(c.amount);
            shown++;
        }

        // Returns a placeholder when the node has no children.
        return sb.length() == 0 ? "(无)" : sb.toString();
    }

    /** * 向玩家聊天栏发送提示。 */
    private void message(net.minecraft.network.chat.Component text)
    {
        // Silent when there is no local player.
        net.minecraft.client.player.LocalPlayer player = Minecraft.getInstance().player;

        if (player != null)
            player.displayClientMessage(text, false);
    }

    /**
     * Checks run in order: no tree, truncated tree, empty result, no clipboard slot. Each failure
     * stops with its own chat notice.
     */
    private void finishEditing()
    {
        TargetBlueprint bp = this.blueprint();
        RecipeTree tree = this.currentTree();

        if (tree == null || bp == null)
        {
            this.message("gui.createclipboardbox.tree.msg.nothing");
            return;
        }

        if (tree.truncated())
        {
            this.message("gui.createclipboardbox.tree.msg.truncated");
            return;
        }

        // Products and materials are taken from the blueprint, not read directly from the tree.
        Map<ItemStack, Integer> products = bp.products();
        Map<ItemStack, Integer> materials = bp.materials();

        if (products.isEmpty() && materials.isEmpty())
        {
            this.message("gui.createclipboardbox.tree.msg.empty");
            return;
        }

        // 两个槽位独立写入：成品 → 主手槽 / 原料 → 副手槽。缺哪槽跳过哪槽，屏不关。
        int mainSlot = TreeEditWriter.pickMainHandSlot(this.minecraft);
        // Each slot is picked separately. A negative value means that slot has no clipboard.
        int offSlot = TreeEditWriter.pickOffhandSlot(this.minecraft);

        if (mainSlot < 0 && offSlot < 0)
        {
            this.message("gui.createclipboardbox.tree.msg.no_clipboard");
            return;
        }

        // Totals are sums of the map values. For example, {A:3, B:2} is reported as 2 kinds and 5
        // items.
        int pTotal = products.values().stream().mapToInt(Integer::intValue).sum();
        int mTotal = materials.values().stream().mapToInt(Integer::intValue).sum();

        // Each write happens only when its slot exists. Otherwise a notice is shown for the
        // missing slot, and the other slot is still written.
        if (mainSlot >= 0)
        {
            TreeEditWriter.write(mainSlot, products);
            this.message("gui.createclipboardbox.tree.msg.done_products", products.size(), pTotal, TreeEditWriter.slotName(mainSlot));
        } else this.message("gui.createclipboardbox.tree.msg.no_main_clipboard");

        if (offSlot >= 0)
        {
            TreeEditWriter.write(offSlot, materials);
            this.message("gui.createclipboardbox.tree.msg.done_materials", materials.size(), mTotal, TreeEditWriter.slotName(offSlot));
        } else this.message("gui.createclipboardbox.tree.msg.no_offhand_clipboard");

        this.logger.accept("[CCB-TREE] 完成编辑：主手槽位=" + mainSlot + " 成品=" + products.size() + " 种/" + pTotal + " 件；副手槽位=" + offSlot + " 原料=" + materials.size() + " 种/" + mTotal + " 件");
    }

    /**
     * 一键还原：清除当前树所有剪断并重新适配视图（无记录时仅复位视图）。
     */
    private void restoreAll()
    {
        // Clears cuts on the current tree and refits the view immediately. With no record it only
        // refits.
        var tree = this.currentTree();
        var rec = this.current();
        int n = 0;

        if (tree != null)
        {
            // The count is read before clearing so the message can report it.
            n = tree.cutCount();
            tree.clearCuts();

            if (rec != null)
                rec.invalidateCutCache();
        }

        // 清除剪断后子树全显，重新适配视图
        this.fitView();
        this.logger.accept("[CCB-TREE] 一键还原：清除剪断 " + n + " 处");
        this.message("gui.createclipboardbox.tree.msg.restored", n);
    }

    // ─ 视图变换：世界坐标 ↔ 屏幕坐标 ─────────────────────────

    /** * 自适应：让当前树适配画布可视区，zoom 限制在 0.25~4。 */
    private void fitView()
    {
        // With no record or no visible nodes it still marks the view initialized, so renderContent
        // does not retry every frame.
        TreeRecordStore.Record rec = this.current();

        if (rec == null)
        {
            this.viewInitialized = true;
            return;
        }
        // Only visible nodes count, so nodes hidden below cuts do not enlarge the box.
        List<RecipeTree.Node> nodes = rec.tree.visibleNodes();

        if (nodes.isEmpty())
        {
            this.viewInitialized = true;
            return;
        }

        // 包围盒（节点中心坐标）
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

        // Bounding box of node centres.
        for (var n : nodes)
        {
            minX = Math.min(minX, n.x);
            maxX = Math.max(maxX, n.x);
            minY = Math.min(minY, n.y);
            maxY = Math.max(maxY, n.y);
        }

        // The available area leaves out the column, the button strip and small margins, and is at
        // least 1 px on each axis.
        int vw = Math.max(1, this.width - this.listW() - 12); // 侧栏 + 12px 留白
        int vh = Math.max(1, this.height - BAR_H - 16);

        // NODE is added so the outermost squares fit, not just their centres.
        float contentW = Math.max(1, (maxX - minX) + TreeLayout.NODE); // 节点占 24 世界单位
        float contentH = Math.max(1, (maxY - minY) + TreeLayout.NODE);

        // The smaller ratio fits both axes. Content of 240×120 in a 300×200 area gives min(1.25,
        // 1.67) = 1.25, clamped to [0.25, 4].
        this.zoom = Math.min(vw / contentW, vh / contentH);
        this.zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, this.zoom));

        // 居中：包围盒中心 对齐 视图中心（侧栏偏移后）
        float cx = (minX + maxX) / 2f;
        float cy = (minY + maxY) / 2f;
        // Places the box centre at the centre of the canvas, which lies right of the column and
        // below the button strip.
        this.panX = this.listW() + (this.width - this.listW()) / 2.0 - this.worldToScreenXUnpanned(cx);
        this.panY = BAR_H + (this.height - BAR_H) / 2.0 - this.worldToScreenYUnpanned(cy);

        // Set before the logging that follows, which lists the first node and up to 8 visible
        // nodes with their screen positions.
        this.viewInitialized = true;
        StringBuilder sb = new StringBuilder();
        var rootNode = nodes.get(0);
        sb.append("根节点#").append(rootNode.id).append(" ").append(itemName(rootNode)).append(" 屏幕=(").append(this.worldToScreenX(rootNode.x)).append(',').append(this.worldToScreenY(rootNode.y))
                .append(')');
        int shown = 0;

        for (var n : nodes)
        {
            if (shown >= 8)
                break;
            sb.append(" | #").append(n.id).append(' ').append(itemName(n)).append("@(").append(this.worldToScreenX(n.x)).append(',').append(this.worldToScreenY(n.y)).append(')');
            shown++;
        }

        this.logger.accept("[CCB-TREE] 视图=pan(" + (int) this.panX + "," + (int) this.panY + ") zoom=" + fmt(this.zoom) + " " + sb);
    }

    /** * 带 panning 的世界→屏幕。 */
    private int worldToScreenX(float wx)
    {
        // The int cast truncates toward zero. renderNodes, renderEdges and nodeAt all use these
        // same conversions, so drawing and hit tests agree.
        return (int) (wx * this.zoom + this.originX());
    }

    private int worldToScreenY(float wy)
    {
        return (int) (wy * this.zoom + this.originY());
    }

    /** * 屏幕→世界（panning 已应用）：仅用于缩放焦点保持。 */
    private float screenToWorldX(double sx)
    {
        // Inverse of worldToScreenX, in float, used to anchor zoom at the cursor.
        return (float) ((sx - this.originX()) / this.zoom);
    }

    private float screenToWorldY(double sy)
    {
        return (float) ((sy - this.originY()) / this.zoom);
    }

    /** * 未带 panning 的世界→屏幕：缩放时用它算焦点偏移。 */
    private double worldToScreenXUnpanned(float wx)
    {
        // Scale only. Subtracting this from a screen position gives the pan that puts a world
        // point there.
        return wx * this.zoom;
    }

    private double worldToScreenYUnpanned(float wy)
    {
        return wy * this.zoom;
    }

    /** * 原点 = pan 偏移。 */
    private double originX()
    {
        // Pan is the whole origin. There is no other offset.
        return this.panX;
    }

    private double originY()
    {
        return this.panY;
    }

    /**
     * Display name of the node's item stack, used in logs and chat messages.
     */
    private static String itemName(RecipeTree.Node n)
    {
        return n.item.getHoverName().getString();
    }

    /** * 屏显 children：被剪断的非根节点不显示其子节点。 */
    private static List<RecipeTree.Node> visibleChildren(RecipeTree.Node n)
    {
        // Only the root's children stay shown when it is cut. Every other cut node shows no
        // children.
        if (n.cut && !n.isRoot())
            return java.util.Collections.emptyList();

        return n.children;
    }

    // ─ 日志辅助 ──────────────────────────────────────────────

    private static String fmt(float v)
    {
        // Locale.ROOT always gives a dot as the decimal separator in logs.
        return String.format(java.util.Locale.ROOT, "%.2f", v);
    }

    // ─ tooltip：hover 显示物品名 + 状态 ──────────────────────────
    private boolean isInViewport(int x, int y, int vx0, int vy0, int vx1, int vy1)
    {
        // Half-open rectangle test, matching the canvas bounds.
        return x >= vx0 && x < vx1 && y >= vy0 && y < vy1;
    }

    private void buildTooltip(List<RecipeTree.Node> visible, int mouseX, int mouseY)
    {
        // Reuses this frame's visible list instead of rebuilding it.
        RecipeTree.Node n = this.nodeAt(visible, mouseX, mouseY);

        if (n == null)
            return;
        List<Component> lines = new ArrayList<>();
        // The first line is the item name with its amount.
        lines.add(n.item.getHoverName().copy().append(Component.literal(" x" + n.amount)));

        // Cut takes precedence over raw. The cycle line can appear alongside either.
        if (n.cut)
            lines.add(Component.translatable("gui.createclipboardbox.tree.tip.cut").withStyle(net.minecraft.ChatFormatting.GOLD));
        else if (n.raw)
            lines.add(Component.translatable("gui.createclipboardbox.tree.tip.raw").withStyle(net.minecraft.ChatFormatting.GRAY));

        if (n.cycle)
            lines.add(Component.translatable("gui.createclipboardbox.tree.tip.cycle").withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));

        // The click hint appears only for uncut nodes that have children.
        if (!n.cut && !n.children.isEmpty())
            lines.add(Component.translatable("gui.createclipboardbox.tree.tip.click").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));

        lines.add(Component.translatable("gui.createclipboardbox.tree.tip.click2").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));

        // 操作提示常驻
        lines.add(Component.translatable("gui.createclipboardbox.tree.tip.edit").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        // The tooltip is registered for this frame only, so it disappears when the cursor leaves
        // the node.
        this.setTooltipForNextRenderPass(lines.stream().map(Component::getVisualOrderText).collect(Collectors.toList()));
    }

    // ─ 线段绘制：Bresenham 画线，同一行像素合并为一次 fill，裁剪到视图区 ─

    private static void drawLine(GuiGraphics gg, int x0, int y0, int x1, int y1, int color, int vx0, int vy0, int vx1, int vy1)
    {
        // Integer Bresenham walk from (x0,y0) to (x1,y1). Each step moves x when 2*err > -dy and y
        // when 2*err < dx, so a diagonal step moves both.
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        // Example for (0,0)→(4,2): err starts at 2. The walk visits (0,0), (1,0), (2,1), (3,1),
        // (4,2), so row 0 becomes a single 2-px fill.
        int err = dx - dy;
        int guard = 0;

        // 同一行的可见像素聚成一段，换行时一次性画出
        int runStartX = Integer.MIN_VALUE;
        // Integer.MIN_VALUE marks that the current row has no visible pixel yet.
        int runEndX = Integer.MIN_VALUE;
        int runY = Integer.MIN_VALUE;

        // Capped at 4096 steps, so a very long line stops partway.
        while (guard++ < 4096)
        {
            // Pixels outside the canvas are stepped over but never added to a run.
            boolean visible = x0 >= vx0 && x0 < vx1 && y0 >= vy0 && y0 < vy1;

            // Changing rows flushes the previous row's run and starts a new one.
            if (y0 != runY)
            {
                flushRun(gg, runStartX, runY, runEndX, color);
                runStartX = Integer.MIN_VALUE;
                runY = y0;
            }

            // The visible part of a row is contiguous, so the first and last visible x values
            // bound the whole run.
            if (visible && runStartX == Integer.MIN_VALUE)
                runStartX = x0;

            if (visible)
                runEndX = x0;

            // The last pixel has been added, so its row is flushed before stopping.
            if (x0 == x1 && y0 == y1)
            {
                flushRun(gg, runStartX, runY, runEndX, color);
                break;
            }

            int e2 = 2 * err;

            if (e2 > -dy)
            {
                err -= dy;
                x0 += sx;
            }

            if (e2 < dx)
            {
                err += dx;
                y0 += sy;
            }
        }
    }

    private static void flushRun(GuiGraphics gg, int startX, int y, int endX, int color)
    {
        // A row with no visible pixel draws nothing.
        if (startX == Integer.MIN_VALUE)
            return;
        // run 从 [startX, endX] 合并为一次 fill
        int lo = Math.min(startX, endX);
        // fill's right edge is exclusive, hence the +1, so a single pixel still gets a 1-px fill.
        int hi = Math.max(startX, endX) + 1;
        gg.fill(lo, y, hi, y + 1, color);
    }

    /** * 以翻译键向玩家聊天栏发送提示。 */
    private void message(String key, Object... args)
    {
        // Chat notice from a translation key. Silent when there is no client or player.
        if (this.minecraft != null && this.minecraft.player != null)
            this.minecraft.player.displayClientMessage(Component.translatable(key, args), false);
    }

    @Override
    public void onClose()
    {
        // The callback runs before the base onClose.
        if (this.onClosed != null)
        {
            this.onClosed.run();
        }

        super.onClose();
    }
}
