// Stand-in for Minecraft 1.21.1: immutable text style (colour, formats, hover/click events); unset fields inherit.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);

    /**
     * There is no insertion text or font here, though Minecraft's Style carries both, so neither
     * can be set or inherited.
     */
    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final HoverEvent hoverEvent;
    private final ClickEvent clickEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, HoverEvent hoverEvent, ClickEvent clickEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.hoverEvent = hoverEvent;
        this.clickEvent = clickEvent;
    }

    public TextColor getColor() { return color; }

    public boolean isBold() { return bold == Boolean.TRUE; }

    public boolean isItalic() { return italic == Boolean.TRUE; }

    public boolean isUnderlined() { return underlined == Boolean.TRUE; }

    public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }

    public boolean isObfuscated() { return obfuscated == Boolean.TRUE; }

    public HoverEvent getHoverEvent() { return hoverEvent; }

    public ClickEvent getClickEvent() { return clickEvent; }

    public boolean isEmpty() { return this.equals(EMPTY); }

    public Style withColor(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, hoverEvent, clickEvent); }

    public Style withColor(ChatFormatting f) { return withColor(TextColor.fromLegacyFormat(f)); }

    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, clickEvent); }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case RESET -> EMPTY;
            case BOLD -> new Style(color, true, italic, underlined, strikethrough, obfuscated, hoverEvent, clickEvent);
            case ITALIC -> new Style(color, bold, true, underlined, strikethrough, obfuscated, hoverEvent, clickEvent);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated, hoverEvent, clickEvent);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated, hoverEvent, clickEvent);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true, hoverEvent, clickEvent);
            default -> withColor(f);
        };
    }

    /** This style with every unset field taken from {@code parent}. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, hoverEvent != null ? hoverEvent : parent.hoverEvent,
                clickEvent != null ? clickEvent : parent.clickEvent);
    }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(hoverEvent, s.hoverEvent) && Objects.equals(clickEvent, s.clickEvent);
    }

    @Override public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, hoverEvent, clickEvent);
    }

    @Override public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", hoverEvent=" + hoverEvent + ", clickEvent=" + clickEvent + "}";
    }
}
