// Stand-in for Minecraft 1.21.1: GUI drawing (fills, text, item placeholders, scissor, pose) onto a BufferedImage.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final BufferedImage image;
    private final int scale;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private static final Font ICON_FONT = new Font();

    /** Draws onto image; one GUI unit is scale × scale pixels. */
    public GuiGraphics(BufferedImage image, int scale) {
        this.image = image;
        this.scale = scale;
        this.g = image.createGraphics();
        this.g.setComposite(AlphaComposite.SrcOver);
        this.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public int guiWidth() {
        return this.image.getWidth() / this.scale;
    }

    public int guiHeight() {
        return this.image.getHeight() / this.scale;
    }

    public PoseStack pose() {
        return this.pose;
    }

    /** Drawing is immediate, so there is nothing batched to flush. */
    public void flush() {
    }

    private int px(double x) {
        return (int) Math.round(this.pose.mapX(x) * this.scale);
    }

    private int py(double y) {
        return (int) Math.round(this.pose.mapY(y) * this.scale);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        if ((color >>> 24) == 0) {
            return;
        }
        int x0 = px(Math.min(minX, maxX));
        int x1 = px(Math.max(minX, maxX));
        int y0 = py(Math.min(minY, maxY));
        int y1 = py(Math.max(minY, maxY));
        this.g.setColor(new Color(color, true));
        this.g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    /** Clips later drawing to the rectangle (GUI units, under the current pose), nested within any open scissor. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        int x0 = px(minX);
        int y0 = py(minY);
        Rectangle r = new Rectangle(x0, y0, Math.max(0, px(maxX) - x0), Math.max(0, py(maxY) - y0));
        if (!this.scissors.isEmpty()) {
            r = r.intersection(this.scissors.peek());
        }
        this.scissors.push(r);
        this.g.setClip(r);
    }

    public void disableScissor() {
        if (this.scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        this.scissors.pop();
        this.g.setClip(this.scissors.peek());
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return text == null ? 0 : drawString(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, dropShadow);
    }

    /** Text in the given colour, where a style's own colour replaces the RGB part; returns the x after it. */
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        if (dropShadow) {
            drawText(font, text, x + 1, y + 1, argb, true);
        }
        drawText(font, text, x, y, argb, false);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getVisualOrderText(), centerX, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    /** Places each glyph at its advance in GUI units, so what is drawn is exactly font.width(text) wide. */
    private void drawText(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        float size = (float) (8 * this.pose.scaleY() * this.scale);
        if (size <= 0) {
            return;
        }
        this.g.setFont(Font.FACE.deriveFont(size));
        double baseline = this.pose.mapY(y + Font.BASELINE) * this.scale;
        double[] cx = {x};
        text.accept((index, style, cp) -> {
            int c = style.getColor() == null ? argb : (argb & 0xFF000000) | style.getColor().getValue();
            if (shadow) {
                c = (c & 0xFCFCFC) >> 2 | (c & 0xFF000000);
            }
            if (!Character.isWhitespace(cp)) {
                this.g.setColor(new Color(c, true));
                this.g.drawString(new String(Character.toChars(cp)), (float) (this.pose.mapX(cx[0]) * this.scale), (float) baseline);
            }
            cx[0] += font.advance(cp);
            return true;
        });
    }

    /** An item icon: a blank 16×16 placeholder square with the initials of the item's id. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        fill(x, y, x + 16, y + 16, 0xFF555555);
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF9A9A9A);
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String initials = initials(id == null ? "?" : id.getPath());
        drawString(ICON_FONT, initials, x + 8 - ICON_FONT.width(initials) / 2, y + 4, 0xFF202020, false);
    }

    private static String initials(String path) {
        String[] words = path.split("[_/]");
        if (words.length == 1) {
            String w = words[0];
            return w.isEmpty() ? "?" : w.substring(0, 1).toUpperCase(Locale.ROOT) + (w.length() > 1 ? w.substring(1, 2) : "");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length && sb.length() < 2; i++) {
            if (!words[i].isEmpty()) {
                sb.append(Character.toUpperCase(words[i].charAt(0)));
            }
        }
        return sb.toString();
    }

    /** A tooltip box beside the mouse, kept inside the screen. */
    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        int w = 0;
        for (FormattedCharSequence line : lines) {
            w = Math.max(w, font.width(line));
        }
        int h = lines.size() * 10 - 2;
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + w + 4 > guiWidth()) {
            x = Math.max(4, mouseX - 16 - w);
        }
        y = Math.max(4, Math.min(y, guiHeight() - h - 4));
        fill(x - 3, y - 4, x + w + 3, y + h + 4, 0xF0100010);
        fill(x - 4, y - 3, x + w + 4, y + h + 3, 0xF0100010);
        fill(x - 3, y - 3, x + w + 3, y - 2, 0x505000FF);
        fill(x - 3, y + h + 2, x + w + 3, y + h + 3, 0x5028007F);
        // The side borders are one flat colour here, where the game fades them from the top
        // border's colour to the bottom one's.
        fill(x - 3, y - 2, x - 2, y + h + 2, 0x505000FF);
        fill(x + w + 2, y - 2, x + w + 3, y + h + 2, 0x505000FF);
        for (FormattedCharSequence line : lines) {
            drawString(font, line, x, y, 0xFFFFFFFF, true);
            y += 10;
        }
    }
}
