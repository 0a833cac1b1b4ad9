// Stand-in for Minecraft's net.minecraft.nbt.LongTag (NBT long value).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    /**
     * Always a new tag here, while the game hands out shared tags for small values, so compare
     * tags with equals, not ==.
     */
    public static LongTag valueOf(long data) {
        return new LongTag(data);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeLong(data);
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "L";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LongTag tag && tag.data == data;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(data);
    }
}
