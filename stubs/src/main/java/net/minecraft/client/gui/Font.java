// Stand-in for Minecraft 1.21.1: the GUI font, measured (and drawn by GuiGraphics) with AWT's sans-serif face.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** AWT face in GUI units: 8 units high, baseline 7 units below the top of a line. */
    static final java.awt.Font FACE = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    static final int BASELINE = 7;

    public final int lineHeight = 9;
    private final FontMetrics metrics;
    private final Map<Integer, Integer> advances = new HashMap<>();

    public Font() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        this.metrics = g.getFontMetrics(FACE);
        g.dispose();
    }

    /** Advance of one code point in GUI units; GuiGraphics places every glyph by these, so drawn width == width(). */
    int advance(int codePoint) {
        return this.advances.computeIfAbsent(codePoint, cp -> Math.max(1, this.metrics.charWidth(cp)));
    }

    public int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            w += advance(text.codePointAt(i));
        }
        return w;
    }

    public int width(FormattedCharSequence text) {
        int[] w = {0};
        text.accept((index, style, codePoint) -> {
            w[0] += advance(codePoint);
            return true;
        });
        return w[0];
    }

    /** Longest prefix of text that is at most maxWidth wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        int i = 0;
        while (i < text.length()) {
            w += advance(text.codePointAt(i));
            if (w > maxWidth) {
                break;
            }
            i = text.offsetByCodePoints(i, 1);
        }
        return text.substring(0, i);
    }

    /** Word-wraps the text into lines of at most maxWidth (breaking inside a word only when it alone is too wide). */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            do {
                int cut = plainSubstrByWidth(rest, maxWidth).length();
                if (cut == 0 && !rest.isEmpty()) {
                    cut = rest.offsetByCodePoints(0, 1);
                }
                int next = cut;
                if (cut < rest.length()) {
                    int space = rest.lastIndexOf(' ', cut);
                    if (space > 0) {
                        cut = space;
                        next = space + 1;
                    }
                }
                lines.add(FormattedCharSequence.forward(rest.substring(0, cut), Style.EMPTY));
                rest = rest.substring(next);
            } while (!rest.isEmpty());
        }
        return lines;
    }
}
