// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag (NBT array of longs).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringJoiner;

public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (long value : data) {
            output.writeLong(value);
        }
    }

    // The array itself, not a copy: changes to it change the tag.
    public long[] getAsLongArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public String getAsString() {
        StringJoiner joiner = new StringJoiner(",", "[L;", "]");
        for (long value : data) {
            joiner.add(value + "L");
        }
        return joiner.toString();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LongArrayTag tag && Arrays.equals(tag.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
