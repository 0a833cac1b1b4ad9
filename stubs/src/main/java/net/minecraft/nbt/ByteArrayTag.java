// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag (NBT array of bytes).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringJoiner;

public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        output.write(data);
    }

    // The array itself, not a copy: changes to it change the tag.
    public byte[] getAsByteArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public String getAsString() {
        StringJoiner joiner = new StringJoiner(",", "[B;", "]");
        for (byte value : data) {
            joiner.add(value + "B");
        }
        return joiner.toString();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArrayTag tag && Arrays.equals(tag.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
