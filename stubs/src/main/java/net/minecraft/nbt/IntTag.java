// Stand-in for Minecraft 1.21.1: NBT int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private IntTag(int value) {
        super(value);
    }

    /**
     * New each call; Minecraft caches small values.
     */
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override public byte getId() { return TAG_INT; }

    @Override public void write(DataOutput out) throws IOException { out.writeInt(getAsInt()); }

    @Override public String toString() { return getAsNumber() + ""; }
}
