// Stand-in for Minecraft 1.21.1: a text colour (RGB, with a name for the legacy colours).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor(), format.getName()) : null;
    }

    public int getValue() { return value; }

    /** "black" for legacy colours, "#RRGGBB" otherwise (the JSON form). */
    public String serialize() { return name != null ? name : String.format("#%06X", value); }

    @Override public String toString() { return serialize(); }

    @Override public boolean equals(Object o) {
        return o instanceof TextColor t && t.value == value && Objects.equals(t.name, name);
    }

    @Override public int hashCode() { return Objects.hash(value, name); }
}
