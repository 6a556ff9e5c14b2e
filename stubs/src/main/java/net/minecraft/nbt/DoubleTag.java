// Stand-in for Minecraft 1.21.1: NBT double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private DoubleTag(double value) {
        super(value);
    }

    /**
     * New each call; Minecraft reuses one tag for zero.
     */
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override public byte getId() { return TAG_DOUBLE; }

    @Override public void write(DataOutput out) throws IOException { out.writeDouble(getAsDouble()); }

    @Override public String toString() { return getAsNumber() + "d"; }
}
