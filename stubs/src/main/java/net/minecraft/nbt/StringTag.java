// Stand-in for Minecraft 1.21.1: NBT string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) {
        this.value = value;
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    /** SNBT quoting: double quotes unless the text holds a double quote and no single quote. */
    public static String quoteAndEscape(String s) {
        // When both quote kinds occur, this always picks double quotes; the game picks the quote
        // opposite to whichever kind appears first.
        char q = s.indexOf('"') >= 0 && s.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder b = new StringBuilder(s.length() + 2).append(q);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == q) b.append('\\');
            b.append(c);
        }
        return b.append(q).toString();
    }

    @Override public byte getId() { return TAG_STRING; }

    @Override public Tag copy() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    @Override public String getAsString() { return value; }

    @Override public String toString() { return quoteAndEscape(value); }

    @Override public boolean equals(Object o) { return o instanceof StringTag t && t.value.equals(value); }

    @Override public int hashCode() { return value.hashCode(); }
}
