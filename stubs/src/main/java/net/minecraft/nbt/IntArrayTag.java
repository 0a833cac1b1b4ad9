// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag (NBT array of ints).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringJoiner;

public final class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (int value : data) {
            output.writeInt(value);
        }
    }

    // The array itself, not a copy: changes to it change the tag.
    public int[] getAsIntArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public String getAsString() {
        StringJoiner joiner = new StringJoiner(",", "[I;", "]");
        for (int value : data) {
            joiner.add(String.valueOf(value));
        }
        return joiner.toString();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntArrayTag tag && Arrays.equals(tag.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
