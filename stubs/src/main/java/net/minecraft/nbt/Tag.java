// Stand-in for Minecraft 1.21.1: an NBT value; toString() gives its SNBT text.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;

    byte getId();

    Tag copy();

    /** Payload in the binary NBT format (without type id and name). */
    void write(DataOutput out) throws IOException;

    default String getAsString() {
        return toString();
    }
}
