// Stand-in for Minecraft 1.21.1: NBT list holding tags of one element type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public byte getElementType() { return type; }

    @Override public Tag get(int i) { return list.get(i); }

    @Override public int size() { return list.size(); }

    @Override public Tag set(int i, Tag tag) {
        check(tag);
        return list.set(i, tag);
    }

    @Override public void add(int i, Tag tag) {
        check(tag);
        list.add(i, tag);
        type = tag.getId();
    }

    @Override public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return t;
    }

    private void check(Tag tag) {
        if (tag.getId() == TAG_END) throw new UnsupportedOperationException("Cannot add an end tag to a list");
        if (!list.isEmpty() && tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(int i) {
        return i >= 0 && i < size() && list.get(i) instanceof ListTag l ? l : new ListTag();
    }

    public String getString(int i) {
        if (i < 0 || i >= size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag ? t.getAsString() : t.toString();
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        ListTag l = new ListTag();
        for (Tag t : list) l.add(t.copy());
        return l;
    }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) b.append(',');
            b.append(list.get(i));
        }
        return b.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }

    @Override public int hashCode() { return list.hashCode(); }
}
