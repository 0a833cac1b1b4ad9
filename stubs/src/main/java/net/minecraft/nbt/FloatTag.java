// Stand-in for Minecraft's net.minecraft.nbt.FloatTag (NBT float value).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeFloat(data);
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "f";
    }

    @Override
    public boolean equals(Object other) {
        // Float.compare makes a NaN tag equal another NaN tag and 0.0f unequal to -0.0f, where the
        // game's FloatTag compares with == and does the opposite.
        return other instanceof FloatTag tag && Float.compare(tag.data, data) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(data);
    }
}
