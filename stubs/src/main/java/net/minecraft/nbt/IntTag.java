// Stand-in for Minecraft's net.minecraft.nbt.IntTag (NBT int value).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    /**
     * Always a new tag here, while the game hands out shared tags for small values, so compare
     * tags with equals, not ==.
     */
    public static IntTag valueOf(int data) {
        return new IntTag(data);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data);
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return String.valueOf(data);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntTag tag && tag.data == data;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(data);
    }
}
