// Stand-in for Minecraft 1.21.1: a one-line text field (typing, Backspace/Delete, cursor keys, selection, max length).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private int textColor = 0xE0E0E0;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String text) {
        // The game's EditBox also checks its filter and notifies its responder here; this stub has
        // neither.
        this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        moveCursorToEnd(false);
    }

    public void setMaxLength(int length) {
        this.maxLength = length;
        if (this.value.length() > length) {
            this.value = this.value.substring(0, length);
            moveCursorTo(Math.min(this.cursorPos, length), false);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setCanLoseFocus(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    @Override
    public void setFocused(boolean focused) {
        if (this.canLoseFocus || focused) {
            super.setFocused(focused);
        }
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        this.cursorPos = Math.max(0, Math.min(this.value.length(), pos));
        if (!extendSelection) {
            this.highlightPos = this.cursorPos;
        }
        scrollTo(this.cursorPos);
    }

    public void moveCursorToStart(boolean extendSelection) {
        moveCursorTo(0, extendSelection);
    }

    public void moveCursorToEnd(boolean extendSelection) {
        moveCursorTo(this.value.length(), extendSelection);
    }

    /** Replaces the selection (or inserts at the cursor), dropping what would exceed the max length. */
    public void insertText(String text) {
        int start = Math.min(this.cursorPos, this.highlightPos);
        int end = Math.max(this.cursorPos, this.highlightPos);
        StringBuilder ok = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChatCharacter(c)) {
                ok.append(c);
            }
        }
        int room = this.maxLength - this.value.length() + (end - start);
        String add = ok.length() > room ? ok.substring(0, Math.max(0, room)) : ok.toString();
        this.value = this.value.substring(0, start) + add + this.value.substring(end);
        moveCursorTo(start + add.length(), false);
    }

    /** Deletes the selection, or count characters from the cursor (negative: before it). */
    public void deleteChars(int count) {
        if (this.cursorPos != this.highlightPos) {
            insertText("");
            return;
        }
        int other = Math.max(0, Math.min(this.value.length(), this.cursorPos + count));
        int start = Math.min(this.cursorPos, other);
        int end = Math.max(this.cursorPos, other);
        this.value = this.value.substring(0, start) + this.value.substring(end);
        moveCursorTo(start, false);
    }

    private static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private boolean canConsumeInput() {
        return this.visible && isFocused();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowedChatCharacter(codePoint)) {
            return false;
        }
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        if (keyCode == GLFW.GLFW_KEY_A && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            moveCursorToEnd(false);
            this.highlightPos = 0;
            return true;
        }
        // Ctrl does not switch these keys to whole words, and the copy, cut and paste shortcuts
        // are not handled, as they are in the game.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_RIGHT -> moveCursorTo(this.cursorPos + 1, shift);
            case GLFW.GLFW_KEY_LEFT -> moveCursorTo(this.cursorPos - 1, shift);
            case GLFW.GLFW_KEY_HOME -> moveCursorToStart(shift);
            case GLFW.GLFW_KEY_END -> moveCursorToEnd(shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    private int innerWidth() {
        return this.bordered ? this.width - 8 : this.width;
    }

    private int textX() {
        return this.bordered ? getX() + 4 : getX();
    }

    /** Character index under the mouse's x, within the visible part of the text. */
    private int indexAt(double mouseX) {
        String shown = this.font.plainSubstrByWidth(this.value.substring(this.displayPos), innerWidth());
        return this.displayPos + this.font.plainSubstrByWidth(shown, (int) Math.floor(mouseX) - textX()).length();
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        moveCursorTo(indexAt(mouseX), Screen.hasShiftDown());
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        moveCursorTo(indexAt(mouseX), true);
    }

    /** Scrolls the visible window so that pos is inside it. */
    private void scrollTo(int pos) {
        this.displayPos = Math.min(this.displayPos, this.value.length());
        if (pos < this.displayPos) {
            this.displayPos = pos;
        }
        while (this.displayPos < pos && this.font.width(this.value.substring(this.displayPos, pos)) > innerWidth()) {
            this.displayPos++;
        }
    }

    @Override
    protected void renderWidget(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        // The game draws the field's frame from sprites; the stub uses two flat fills.
        if (this.bordered) {
            gg.fill(x - 1, y - 1, x + this.width + 1, y + this.height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            gg.fill(x, y, x + this.width, y + this.height, 0xFF000000);
        }
        int tx = textX();
        int ty = this.bordered ? y + (this.height - 8) / 2 : y;
        String shown = this.font.plainSubstrByWidth(this.value.substring(this.displayPos), innerWidth());
        gg.drawString(this.font, shown, tx, ty, this.textColor, true);
        if (!isFocused()) {
            return;
        }
        int cur = this.cursorPos - this.displayPos;
        int hl = Math.max(0, Math.min(shown.length(), this.highlightPos - this.displayPos));
        if (hl != cur && cur >= 0 && cur <= shown.length()) {
            int a = tx + this.font.width(shown.substring(0, Math.min(cur, hl)));
            int b = tx + this.font.width(shown.substring(0, Math.max(cur, hl)));
            gg.fill(a, ty - 1, b, ty + this.font.lineHeight, 0x800000FF);
        }
        // The cursor is drawn on every frame, with none of the blinking the game's cursor has.
        if (cur >= 0 && cur <= shown.length()) {
            int cx = tx + this.font.width(shown.substring(0, cur));
            if (this.cursorPos < this.value.length()) {
                gg.fill(cx, ty - 1, cx + 1, ty + this.font.lineHeight, 0xFFD0D0D0);
            } else {
                gg.drawString(this.font, "_", cx, ty, this.textColor, true);
            }
        }
    }
}
