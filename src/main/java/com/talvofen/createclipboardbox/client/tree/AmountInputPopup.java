/*
 * A small modal popup for entering a whole-number amount. open stores a confirm callback and seeds
 * the text with the initial value, clamped to MIN_AMOUNT..MAX_AMOUNT. charTyped and keyPressed
 * edit the text, and Enter runs confirm. render draws a centered box at a raised depth and reports
 * whether the mouse is over it. Closing takes two steps: requestClose only sets the closing flag
 * that isClosing reports, and only reset clears opened and the stored callback.
 */
package com.talvofen.createclipboardbox.client.tree;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class AmountInputPopup {

    public static final int W = 140, H = 52;
    private static final long BLINK_MS = 500L;
    private static final int MARGIN = 4;
    private static final float POPUP_Z = 200f;

    private static final int COL_BG = 0xFF101418;
    private static final int COL_BORDER = 0xFF808A96;
    private static final int COL_FIELD_BG = 0xFF05070A;
    private static final int COL_FIELD_BORDER = 0xFF4A5563;
    private static final int COL_TITLE = 0xFF9FC4FF;
    private static final int COL_VALUE = 0xFFFFD479;
    private static final int COL_CURSOR = 0xFFFFFFFF;
    private static final int COL_HINT = 0xFF8A929C;

    private static final String KEY_TITLE = "gui.createclipboardbox.tree.amount.title";
    private static final String KEY_HINT = "gui.createclipboardbox.tree.amount.hint";
    private static final String FALLBACK_TITLE = "数量";
    private static final String FALLBACK_HINT = "回车确认 · Esc 取消";

    public static final int MIN_AMOUNT = 1;
    public static final int MAX_AMOUNT = 999999;
    /**
     * Seven digits can be typed, one more than MAX_AMOUNT has, so typed text such as "1234567" is
     * capped to 999999 when parsed.
     */
    public static final int MAX_DIGITS = 7;

    private String text = "";
    private String titleText = FALLBACK_TITLE;
    private String hintText = FALLBACK_HINT;
    private IntConsumer onConfirm;
    private boolean opened;
    private boolean closing;

    /**
     * The initial value is clamped before display: open(0, ...) shows "1" and open(2000000, ...)
     * shows "999999". The translations are looked up again on each open.
     */
    public void open(int initial, IntConsumer onConfirm) {
        this.text = Integer.toString(clamp(initial));
        this.onConfirm = onConfirm;
        this.titleText = tr(KEY_TITLE, FALLBACK_TITLE);
        this.hintText  = tr(KEY_HINT,  FALLBACK_HINT);
        this.closing = false;
        this.opened = true;
    }

    public boolean isOpen() { return opened; }

    public boolean isClosing() { return closing; }

    /**
     * Leaves opened true, so the popup keeps taking input and rendering until reset is called.
     */
    public void requestClose() {
        if (opened) closing = true;
    }

    /** Apply current text and close (same as pressing Enter). */
    public void confirm() {
        if (!opened) return;
        // The finally block requests a close even if the callback throws; the exception still
        // propagates.
        try {
            if (onConfirm != null) onConfirm.accept(parseAmount(text));
        } finally {
            requestClose();
        }
    }

    public void reset() {
        opened = false;
        closing = false;
        text = "";
        onConfirm = null;
    }

    public String text() { return text; }

    /**
     * Centers the box and keeps it at least MARGIN from the top and left edges. For screenW 100: x
     * = (100 - 140) / 2 = -20, and -20 + 140 > 100, so x = max(4, -44) = 4. On screens smaller
     * than the box, it is pinned at the margin and runs past the right or bottom edge.
     */
    private int[] origin(int screenW, int screenH) {
        int x = (screenW - W) / 2;
        int y = (screenH - H) / 2;
        if (x + W > screenW) x = Math.max(MARGIN, screenW - W - MARGIN);
        if (y + H > screenH) y = Math.max(MARGIN, screenH - H - MARGIN);
        if (x < MARGIN) x = MARGIN;
        if (y < MARGIN) y = MARGIN;
        return new int[]{x, y};
    }

    public boolean contains(int screenW, int screenH, double mouseX, double mouseY) {
        if (!opened) return false;
        int[] o = origin(screenW, screenH);
        return mouseX >= o[0] && mouseX < o[0] + W && mouseY >= o[1] && mouseY < o[1] + H;
    }

    /**
     * Consumes clicks inside the box. Clicks outside return false and change nothing.
     */
    public boolean mouseClicked(int screenW, int screenH, double mouseX, double mouseY, int button) {
        if (!opened) return false;
        return contains(screenW, screenH, mouseX, mouseY);
    }

    /**
     * Returns true for every character while open, so non-digits are swallowed too. A digit is
     * appended only while the text is shorter than MAX_DIGITS. A leading zero is dropped once
     * another digit follows: "0" plus '5' becomes "5".
     */
    public boolean charTyped(char c, int modifiers) {
        if (!opened) return false;
        if (c >= '0' && c <= '9') {
            if (text.length() < MAX_DIGITS) {
                String candidate = text + c;
                if (candidate.length() > 1 && candidate.charAt(0) == '0') {
                    candidate = stripLeadingZeros(candidate);
                }
                text = candidate;
            }
        }
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!opened) return false;
        // Reports the key as handled even when the text is already empty.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            confirm();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            requestClose();
            return true;
        }
        // Other keys return false so the caller can handle them.
        return false;
    }

    public boolean render(GuiGraphics gg, Font font, int screenW, int screenH,
                          double mouseX, double mouseY) {
        if (!opened) return false;
        gg.flush();
        gg.pose().pushPose();
        gg.pose().translate(0, 0, POPUP_Z);
        // The finally block keeps the pose stack balanced if drawing throws.
        try { return renderInner(gg, font, screenW, screenH, mouseX, mouseY); }
        finally { gg.pose().popPose(); }
    }

    private boolean renderInner(GuiGraphics gg, Font font, int screenW, int screenH,
                                double mouseX, double mouseY) {
        int[] o = origin(screenW, screenH);
        int x = o[0], y = o[1];
        gg.fill(x, y, x + W, y + H, COL_BG);
        gg.fill(x, y, x + W, y + 1, COL_BORDER);
        gg.fill(x, y + H - 1, x + W, y + H, COL_BORDER);
        gg.fill(x, y, x + 1, y + H, COL_BORDER);
        gg.fill(x + W - 1, y, x + W, y + H, COL_BORDER);

        gg.drawString(font, font.plainSubstrByWidth(titleText, W - 12),
            x + 7, y + 6, COL_TITLE, false);

        int fx0 = x + 6;
        int fy0 = y + 17;
        int fx1 = x + W - 6;
        int fy1 = y + 17 + 16;
        gg.fill(fx0, fy0, fx1, fy1, COL_FIELD_BG);
        gg.fill(fx0, fy0, fx1, fy0 + 1, COL_FIELD_BORDER);
        gg.fill(fx0, fy1 - 1, fx1, fy1, COL_FIELD_BORDER);
        gg.fill(fx0, fy0, fx0 + 1, fy1, COL_FIELD_BORDER);
        gg.fill(fx1 - 1, fy0, fx1, fy1, COL_FIELD_BORDER);

        int tx = fx0 + 4;
        int ty = fy0 + 4;
        gg.drawString(font, text, tx, ty, COL_VALUE, false);
        // The cursor is shown in alternate 500 ms windows of wall-clock time, so it blinks without
        // per-frame state.
        boolean blink = (System.currentTimeMillis() / BLINK_MS) % 2 == 0;
        if (blink) {
            int cx = tx + font.width(text);
            gg.fill(cx, ty - 1, cx + 1, ty + font.lineHeight, COL_CURSOR);
        }

        String hint = font.plainSubstrByWidth(hintText, W - 8);
        gg.drawCenteredString(font, hint, x + W / 2, y + 17 + 16 + 6, COL_HINT);

        return contains(screenW, screenH, mouseX, mouseY);
    }

    private static int clamp(int v) {
        if (v < MIN_AMOUNT) return MIN_AMOUNT;
        if (v > MAX_AMOUNT) return MAX_AMOUNT;
        return v;
    }

    /**
     * Non-digit characters are ignored. Growth stops at the cap, so "1000000" returns 999999 once
     * its seventh digit is read. Empty text yields 0, which is raised to MIN_AMOUNT, 1.
     */
    private static int parseAmount(String s) {
        if (s == null) return MIN_AMOUNT;
        long v = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                v = v * 10 + (c - '0');
                if (v >= MAX_AMOUNT) return MAX_AMOUNT;
            }
        }
        if (v < MIN_AMOUNT) return MIN_AMOUNT;
        return (int) v;
    }

    private static String stripLeadingZeros(String s) {
        int i = 0;
        while (i < s.length() - 1 && s.charAt(i) == '0') i++;
        return s.substring(i);
    }

    private static String tr(String key, String fallback) {
        String s = Component.translatable(key).getString();
        // getString returns the key itself when no translation exists, so a result equal to the
        // key falls back to the built-in text.
        return s.equals(key) ? fallback : s;
    }
}
