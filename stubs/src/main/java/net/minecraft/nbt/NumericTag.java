// Stand-in for Minecraft 1.21.1: base of the numeric NBT tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    private final Number value;

    NumericTag(Number value) {
        this.value = value;
    }

    public Number getAsNumber() { return value; }

    public int getAsInt() { return getAsNumber().intValue(); }

    public long getAsLong() { return getAsNumber().longValue(); }

    public double getAsDouble() { return getAsNumber().doubleValue(); }

    public byte getAsByte() { return getAsNumber().byteValue(); }

    @Override public Tag copy() { return this; }

    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }

    @Override public int hashCode() { return getAsNumber().hashCode(); }
}
