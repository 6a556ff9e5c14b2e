// Stand-in for Minecraft 1.21.1: NBT long.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private LongTag(long value) {
        super(value);
    }

    /**
     * Each call makes a new tag here, whereas Minecraft caches small values.
     */
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override public byte getId() { return TAG_LONG; }

    @Override public void write(DataOutput out) throws IOException { out.writeLong(getAsLong()); }

    @Override public String toString() { return getAsNumber() + "L"; }
}
