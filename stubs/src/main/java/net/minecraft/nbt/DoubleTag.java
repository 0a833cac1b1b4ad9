// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag (NBT double value).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) {
        this.data = data;
    }

    public static DoubleTag valueOf(double data) {
        return new DoubleTag(data);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeDouble(data);
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "d";
    }

    @Override
    public boolean equals(Object other) {
        // Double.compare makes a NaN tag equal another NaN tag and 0.0 unequal to -0.0, where the
        // game's DoubleTag compares with == and does the opposite.
        return other instanceof DoubleTag tag && Double.compare(tag.data, data) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(data);
    }
}
