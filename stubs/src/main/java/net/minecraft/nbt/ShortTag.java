// Stand-in for Minecraft's net.minecraft.nbt.ShortTag (NBT short value).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) {
        this.data = data;
    }

    /**
     * Always a new tag here, while the game hands out shared tags for small values, so compare
     * tags with equals, not ==.
     */
    public static ShortTag valueOf(short data) {
        return new ShortTag(data);
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeShort(data);
    }

    @Override
    public ShortTag copy() {
        return this;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "s";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ShortTag tag && tag.data == data;
    }

    @Override
    public int hashCode() {
        return Short.hashCode(data);
    }
}
