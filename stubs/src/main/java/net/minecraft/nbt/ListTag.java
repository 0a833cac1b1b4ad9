// Stand-in for Minecraft's net.minecraft.nbt.ListTag (NBT list whose elements share one type).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    // TAG_END while the list is empty; otherwise the type of every element.
    private byte type = TAG_END;

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    /**
     * For any empty list this gives TAG_END, even one read from data that named an element type,
     * which the game's ListTag keeps.
     */
    public byte getElementType() {
        return type;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        // A one-element list takes the new tag's type here, so set can swap an int for a string;
        // the game changes the type only while it is TAG_END and otherwise throws.
        checkType(tag, list.size() == 1);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        checkType(tag, list.isEmpty());
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag removed = list.remove(index);
        if (list.isEmpty()) {
            type = TAG_END;
        }
        return removed;
    }

    // An element of another type than the list's is refused, like the game does.
    private void checkType(Tag tag, boolean mayChangeType) {
        if (tag.getId() == TAG_END) {
            throw new UnsupportedOperationException("Cannot add an end tag to a list");
        }
        if (mayChangeType) {
            type = tag.getId();
        } else if (tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getList(int index) {
        return index >= 0 && index < size() && get(index) instanceof ListTag tag ? tag : new ListTag();
    }

    public short getShort(int index) {
        return index >= 0 && index < size() && get(index) instanceof ShortTag tag ? tag.getAsShort() : 0;
    }

    public int getInt(int index) {
        return index >= 0 && index < size() && get(index) instanceof IntTag tag ? tag.getAsInt() : 0;
    }

    public int[] getIntArray(int index) {
        return index >= 0 && index < size() && get(index) instanceof IntArrayTag tag ? tag.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(int index) {
        return index >= 0 && index < size() && get(index) instanceof LongArrayTag tag ? tag.getAsLongArray() : new long[0];
    }

    public double getDouble(int index) {
        return index >= 0 && index < size() && get(index) instanceof DoubleTag tag ? tag.getAsDouble() : 0.0;
    }

    public float getFloat(int index) {
        return index >= 0 && index < size() && get(index) instanceof FloatTag tag ? tag.getAsFloat() : 0.0F;
    }

    public String getString(int index) {
        return index >= 0 && index < size() ? get(index).getAsString() : "";
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(list.isEmpty() ? TAG_END : type);
        output.writeInt(list.size());
        for (Tag tag : list) {
            tag.write(output);
        }
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) {
            copy.add(tag.copy());
        }
        return copy;
    }

    @Override
    public String getAsString() {
        StringJoiner joiner = new StringJoiner(",", "[", "]");
        for (Tag tag : list) {
            joiner.add(tag.toString());
        }
        return joiner.toString();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
