// Stand-in for Minecraft's net.minecraft.nbt.ByteTag (NBT byte value, also used for booleans).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    /**
     * Makes a new tag on each call, where the game hands out a cached instance per byte value, so
     * compare these with equals, not ==.
     */
    public static ByteTag valueOf(byte data) {
        return new ByteTag(data);
    }

    public static ByteTag valueOf(boolean data) {
        return data ? ONE : ZERO;
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(data);
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "b";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteTag tag && tag.data == data;
    }

    @Override
    public int hashCode() {
        return data;
    }
}
