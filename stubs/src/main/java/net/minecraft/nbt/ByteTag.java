// Stand-in for Minecraft 1.21.1: NBT byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private ByteTag(byte value) {
        super(value);
    }

    /**
     * New each call; Minecraft returns cached instances.
     */
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    @Override public byte getId() { return TAG_BYTE; }

    @Override public void write(DataOutput out) throws IOException { out.writeByte(getAsByte()); }

    @Override public String toString() { return getAsNumber() + "b"; }
}
